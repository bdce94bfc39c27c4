package diplomat.common;

/** The kind of JDBC database a store talks to; picks the driver that DriverLoader loads. */
public enum DatabaseType {
    /** Any other database: the driver class is named by the settings. */
    CUSTOM,
    /** Embedded Java database (Apache Derby). */
    JDB,
    MYSQL,
    ODBC,
    SQL_SERVER,
    SQL_SERVER_ODBC
}
