package diplomat.common;

public enum AuditDbType {
}
