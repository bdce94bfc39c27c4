package diplomat.model;

public enum JobCompletionStatus {
}
