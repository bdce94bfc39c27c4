package diplomat.common;

public class CertificateInfo implements java.io.Serializable {
}
