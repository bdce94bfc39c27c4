package diplomat.common;

public class FtpSpec implements java.io.Serializable {
}
