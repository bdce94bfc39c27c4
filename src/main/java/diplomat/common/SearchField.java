package diplomat.common;

public enum SearchField {
}
