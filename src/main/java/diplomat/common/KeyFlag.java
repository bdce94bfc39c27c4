package diplomat.common;

public enum KeyFlag {
}
