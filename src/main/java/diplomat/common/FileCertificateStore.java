package diplomat.common;

public class FileCertificateStore implements java.io.Serializable {
}
