package diplomat.model;

public enum PagingLevel {
}
