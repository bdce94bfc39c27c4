package diplomat.common;

public class AuditRecord implements java.io.Serializable {
}
