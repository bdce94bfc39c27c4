package diplomat.model;

public enum ActivityCategory {
}
