package diplomat.common;

public class DatabaseSpec implements java.io.Serializable {
}
