package diplomat.common;

import java.util.Date;

/**
 * Constants of the audit trail and of the server databases: compatible versions and date forms.
 */
public final class AuditConstants {
    /**
     * Versions of the transaction datastore this server can open.
     */
    public static final String[] COMPATIBLE_VERSIONS = { "Trial 6.0" };

    /**
     * Versions of an SQL audit database this server can open.
     */
    public static final String[] SQL_VERSIONS = { "Trial 6.0" };

    /**
     * Versions of an XML audit store this server can open.
     */
    public static final String[] XML_VERSIONS = { "Trial 6.0" };

    /**
     * Timestamp used in file names, such as key backups.
     */
    public static final DateFormatter DATE_FORMAT = new DateFormatter("yyyyMMddHHmmss");

    /**
     * Reported as the oldest or newest record date when the audit database has none.
     */
    public static final Date DEFAULT_DATE = new Date(0L);

    private AuditConstants() {
    }
}
