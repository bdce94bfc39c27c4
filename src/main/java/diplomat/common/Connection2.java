package diplomat.common;

public class Connection2 implements java.io.Serializable {
}
