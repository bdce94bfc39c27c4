package diplomat.common;

public enum OpenPgpServerType {
}
