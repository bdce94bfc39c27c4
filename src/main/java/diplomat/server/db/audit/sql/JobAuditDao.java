package diplomat.server.db.audit.sql;

import diplomat.common.AuditRecord;
import diplomat.common.FileRecord;
import diplomat.common.DbSettings;
import diplomat.model.FilenameFilter;
import diplomat.model.TransactionFilter;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.TableDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Retrieves or writes audit events based on the audit event identifier.
 *
 */
class JobAuditDao extends AbstractTableDao {

    public JobAuditDao(final TableDef table, final DbSettings settings) {
        // JobAuditColumns is installed as the accessor, and insert relies on that when it
        // casts the accessor.
        super(table, settings, new JobAuditColumns());
    }

    /**
     *  Creates an empty record for the base class to fill.
     *
     */
    @Override
    protected FileRecord newRecord() {
        return new FileRecord();
    }

    /**
     * Deletes the file records of the given job audit event.
     *
     * @param conn The database connection
     * @param jobAuditId The job-level audit event
     * @throws SQLException on any failure
     */
    public void deleteByJobAuditId(final Connection conn, final String jobAuditId) throws SQLException {
        super.deleteByField(conn, "JOB_AUDIT_ID", jobAuditId);
    }

    /**
     * Locates an audit event using the passed id.
     *
     * @param conn The database connection
     * @param jobAuditId The audit id of the audit event to find
     *
     * @return The found audit event
     * @throws SQLException on any failure
     */
    public List findByJobAuditId(final Connection conn, final String jobAuditId) throws SQLException {
        // A list is returned because several rows may share one JOB_AUDIT_ID.
        return super.findByField(conn, "JOB_AUDIT_ID", jobAuditId);
    }

    /**
     * Locates records matching the passed filter.
     *
     * @param conn The database connection
     * @param filter The filter containing the search criteria
     * @return The found audit events
     * @throws SQLException on any failure
     */
    public List findRecords(final Connection conn, final TransactionFilter filter) throws SQLException {
        PreparedStatement ppst = null;
        final String sql = buildQuery(filter);
        // Only FilenameFilter produces SQL. Any other filter returns an empty list without
        // touching the database.
        if (sql == null) return new ArrayList();
        try {
            ppst = conn.prepareStatement(sql);
            bindParameters(ppst, filter);
            final ResultSet rs = ppst.executeQuery();
            final List records = super.readAll(rs);
            rs.close();
            return records;
        } finally {
            if ( ppst != null ) {
                ppst.close();
            }
        }
    }

    /**
     * Inserts a file record, its columns read through the job's audit record.
     *
     * @param conn The database connection
     * @param job The audit record handed to the column accessor
     * @param file The record to save
     * @param warnings The list receiving the truncated fields
     * @throws SQLException on any failure
     */
    public void insert(final Connection conn, final AuditRecord job, final FileRecord file, final List warnings)
    throws SQLException {
        // Hand the audit record to the column accessor before inserting
        ((JobAuditColumns)accessor).configure(job);
        // The cast holds because the constructor installs JobAuditColumns. configure has to run
        // first, since insert reads column values through that accessor.
        super.insert(conn, file, warnings);
    }

    private String buildQuery(final TransactionFilter filter) {
        String sql = null;
        if ( filter instanceof FilenameFilter ) {
            sql = buildFilenameQuery((FilenameFilter)filter);
        }
        return sql;
    }

    private String buildFilenameQuery(final FilenameFilter filter) {
        final StringBuffer sql = buildSelectAllSql();
        // One pattern is tested against three columns with OR, so a row matches when any of them
        // contains the filename.
        sql.append(" WHERE SOURCE_FILENAME LIKE ? OR DEST_FILENAME LIKE ? OR CL_COMMAND LIKE ?");
        return sql.toString();
    }

    private StringBuffer buildSelectAllSql() {
        // Selects every table column in definition order, for example "SELECT A, B FROM T".
        // buildFilenameQuery appends the WHERE clause.
        final StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        boolean first = true;
        final Iterator cols = table.getColumns().iterator();
        while ( cols.hasNext() ) {
            final ColumnDef col = (ColumnDef)cols.next();
            if ( !first ) {
                sql.append(", ");
            } else {
                first = false;
            }
            sql.append(col.getName());
        }
        sql.append(" FROM " + table.getName());
        return sql;
    }

    private void bindParameters(final PreparedStatement ppst, final TransactionFilter criteria) throws SQLException {
        if ( criteria instanceof FilenameFilter ) {
            bindFilenames(ppst, (FilenameFilter)criteria);
        }
    }

    private void bindFilenames(final PreparedStatement ppst, final FilenameFilter criteria) throws SQLException {
        // For example "report.txt" becomes "%report.txt%". The same string fills all three
        // placeholders, in the order the columns appear in the SQL.
        final String filenameWithPrefix = "%" + criteria.getFilename() + "%";
        ppst.setString(1, filenameWithPrefix);
        ppst.setString(2, filenameWithPrefix);
        ppst.setString(3, filenameWithPrefix);
    }
}
