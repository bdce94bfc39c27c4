package diplomat.common;

/**
 * The kind of store that holds the audit trail: an SQL database or XML files.
 */
public enum AuditDbType {
    SQL,
    XML
}
