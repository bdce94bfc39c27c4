package diplomat.common;

public enum DestinationType {
}
