package diplomat.common;

public class ListResult implements java.io.Serializable {
}
