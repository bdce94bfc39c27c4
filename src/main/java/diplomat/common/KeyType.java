package diplomat.common;

public enum KeyType {
}
