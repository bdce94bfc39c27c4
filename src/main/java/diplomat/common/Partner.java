package diplomat.common;

public class Partner implements java.io.Serializable {
}
