package diplomat.model;

public class TransactionSummary implements java.io.Serializable {
}
