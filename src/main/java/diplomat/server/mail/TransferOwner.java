package diplomat.server.mail;

/**
 * The agent that a mail transfer request belongs to
 */
public interface TransferOwner {
}
