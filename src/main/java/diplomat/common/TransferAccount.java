package diplomat.common;

public interface TransferAccount {
}
