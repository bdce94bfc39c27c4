package diplomat.common;

public class ConnectionProfile implements java.io.Serializable {
}
