package diplomat.common;

public enum DatabaseType {
}
