package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how a store reaches its JDBC database: the database type, connection URL and
 * credentials, and whether the store may change the schema.
 */
public class DbSettings implements java.io.Serializable {
    /** The kind of audit store these settings open: SQL (the default) or XML. */
    @Getter @Setter
    private AuditDbType type = AuditDbType.SQL;
    /** The JDBC database type, which picks the driver SqlSession loads. */
    @Getter
    private final DatabaseType poolId;
    @Getter @Setter
    private String url;
    @Getter @Setter
    private String databaseName;
    @Getter @Setter
    private String user;
    @Getter @Setter
    private char[] password;
    /** The driver class name for a CUSTOM database type. */
    @Getter
    private String sessionMode;
    /** A read-only store creates no tables. */
    @Getter
    private boolean readOnly;

    public DbSettings(DatabaseType databaseType) {
        this.poolId = databaseType;
    }

    public boolean isMySql() {
        return poolId == DatabaseType.MYSQL;
    }

    /**
     * MySQL lists the current database's tables with SHOW TABLES; the others are asked through
     * INFORMATION_SCHEMA.TABLES.
     */
    public boolean usesInformationSchema() {
        return !isMySql();
    }

    @Override
    public String toString() {
        return "type=" + type + ", database type=" + poolId + ", url=" + url + ", database=" + databaseName
                + ", user=" + user + ", read-only=" + readOnly;
    }
}
