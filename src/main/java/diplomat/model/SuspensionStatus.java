package diplomat.model;

public enum SuspensionStatus {
}
