package diplomat.model;

public class TransactionDefaults implements java.io.Serializable {
}
