package diplomat.model;

public enum Direction {
}
