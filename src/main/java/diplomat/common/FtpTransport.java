package diplomat.common;

public class FtpTransport implements java.io.Serializable {
}
