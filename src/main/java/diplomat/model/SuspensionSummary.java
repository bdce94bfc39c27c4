package diplomat.model;

public class SuspensionSummary implements java.io.Serializable {
}
