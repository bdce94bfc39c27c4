package diplomat.common;

public enum FileFormat {
}
