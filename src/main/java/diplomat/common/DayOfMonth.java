package diplomat.common;

public enum DayOfMonth {
}
