package diplomat.common;

public class PortRange implements java.io.Serializable {
}
