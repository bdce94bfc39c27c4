package diplomat.model;

public class SuspensionState implements java.io.Serializable {
}
