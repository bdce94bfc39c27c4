package diplomat.common;

public enum ActionType {
}
