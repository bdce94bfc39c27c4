package diplomat.common;

public enum PollingType {
}
