package diplomat.common;

public class SslCertificateRequest implements java.io.Serializable {
}
