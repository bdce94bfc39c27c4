package diplomat.common;

public class DatabaseDestination implements java.io.Serializable {
}
