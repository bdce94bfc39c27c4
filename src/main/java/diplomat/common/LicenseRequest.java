package diplomat.common;

public class LicenseRequest implements java.io.Serializable {
}
