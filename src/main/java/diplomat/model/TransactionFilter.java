package diplomat.model;

public abstract class TransactionFilter implements java.io.Serializable {
}
