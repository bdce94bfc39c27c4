package diplomat.model;

public enum ServerType {
}
