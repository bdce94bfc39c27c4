package diplomat.model;

public enum ClientServerType {
}
