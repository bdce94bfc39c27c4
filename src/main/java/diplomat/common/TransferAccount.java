package diplomat.common;

/** Endpoint settings that log in to a remote server with an account. */
public interface TransferAccount {
}
