package diplomat.common.license;

public class LicenseText implements java.io.Serializable {
}
