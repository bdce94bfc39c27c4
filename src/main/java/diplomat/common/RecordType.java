package diplomat.common;

public enum RecordType {
}
