package diplomat.common;

public class ConnectRequest implements java.io.Serializable {
}
