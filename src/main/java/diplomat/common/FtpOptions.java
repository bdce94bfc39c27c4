package diplomat.common;

public class FtpOptions implements java.io.Serializable {
}
