package diplomat.common;

public class ClientConnection implements java.io.Serializable {
}
