package diplomat.common;

public class AuditTrailRequest implements java.io.Serializable {
}
