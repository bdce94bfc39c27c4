package diplomat.common;

public class HttpTransport implements java.io.Serializable {
}
