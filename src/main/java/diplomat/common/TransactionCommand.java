package diplomat.common;

public class TransactionCommand implements java.io.Serializable {
}
