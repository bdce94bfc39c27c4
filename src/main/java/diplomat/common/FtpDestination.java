package diplomat.common;

public class FtpDestination implements java.io.Serializable {
}
