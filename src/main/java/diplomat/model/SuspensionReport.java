package diplomat.model;

public class SuspensionReport implements java.io.Serializable {
}
