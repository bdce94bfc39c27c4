package diplomat.model;

public enum ObjectType {
}
