package diplomat.common;

public class ManagedCertificate implements java.io.Serializable {
}
