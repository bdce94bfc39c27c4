package diplomat.common;

public final class AuditConstants {
}
