package diplomat.common;

public class TransactionRequest implements java.io.Serializable {
}
