package diplomat.common;

/**
 * A stored row: its database id and the version string it carries; the base of rows kept by
 * the SQL stores (the DB_VERSION row is a plain Row).
 */
public class Row implements java.io.Serializable {
    /** The one version row of a database has id 1, which is where DbVersionDao looks for it. */
    private int dbId = 1;
    private String version;

    public Row() {
    }

    public Row(String version) {
        this.version = version;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
