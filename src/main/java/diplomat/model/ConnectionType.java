package diplomat.model;

public enum ConnectionType {
}
