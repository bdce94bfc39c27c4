package diplomat.server.db.audit.sql;

import diplomat.common.DbSettings;
import diplomat.model.ObjectIdFilter;
import diplomat.model.TimeRangeFilter;
import diplomat.model.ObjectTypeFilter;
import diplomat.model.UserIdFilter;
import diplomat.common.ActivityFilter;
import diplomat.common.UserActivity;
import diplomat.model.UserIpFilter;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.TableDef;
import diplomat.server.db.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Retrieves or writes activity records based on sequence number.
 *
 */
class SequenceNumberDao extends AbstractTableDao {

    public SequenceNumberDao(final TableDef table, final DbSettings settings) {
        super(table, settings, new AuditEventColumns());
    }

    /**
     * Creates a audit event
     *
     * @return The new audit event
     */
    @Override
    protected UserActivity newRecord() {
        return new UserActivity();
    }

    /**
     * Deletes the activity having the sequence number of the passed one.
     *
     * @param conn The database connection
     * @param activity The passed activity containing the sequence number
     * @throws SQLException on any failure
     */
    public void delete(final Connection conn, final UserActivity activity) throws SQLException {
        // The number is turned into text with formatIntPadded at width 9 before matching
        // SEQUENCE_NUMBER, so keys must be compared in that same padded form.
        super.deleteByField(conn, "SEQUENCE_NUMBER", SqlUtils.formatIntPadded(activity.getSequenceNumber(), 9));
    }

    /**
     * Locates records matching the passed filter.
     *
     * @param conn The database connection
     * @param filter The filter containing the search criteria
     * @return The found records
     * @throws SQLException on any failure
     */
    public List findRecords(final Connection conn, final ActivityFilter filter) throws SQLException {
        PreparedStatement ppst = null;
        // buildQuery and bindParameters test filter types in the same order, so each placeholder
        // in the SQL gets the value meant for it.
        final String sql = buildQuery(filter);
        try {
            ppst = conn.prepareStatement(sql);
            bindParameters(ppst, filter);
            final ResultSet rs = ppst.executeQuery();
            final List records = super.readAll(rs);
            // The result set is closed before returning, and the statement is closed in finally
            // even when reading fails.
            rs.close();
            return records;
        } finally {
            if ( ppst != null ) {
                ppst.close();
            }
        }
    }

    /**
     * Retrieves the activity having the passed sequence number.
     * @param conn The database connection
     * @param seq The sequence number to look up
     * @return The found activity
     */
    public UserActivity findBySequenceNumber(final Connection conn, final String seq) throws SQLException {
        // The seq text is matched as given, with no padding, so callers pass the same text form
        // that SEQUENCE_NUMBER holds.
        return (UserActivity)super.findOne(conn, "SEQUENCE_NUMBER", seq);
    }

    /**
     * Retrieves the highest sequence number.
     *
     * @param conn The database connection
     * @return The highest sequence number, 0 when there is none
     */
    public int getMaxSequenceNumber(final Connection conn) throws SQLException {
        // queryMax yields text. A null or blank result means there are no rows and gives 0, while
        // non-numeric text makes parseInt throw NumberFormatException.
        final String lastSeq = super.queryMax(conn, "SEQUENCE_NUMBER");
        int seq = 0;
        // The value is trimmed for both the test and the parse, so " 42 " yields 42 and "   "
        // yields 0.
        if ( lastSeq != null && lastSeq.trim().length() > 0 ) {
            seq = Integer.parseInt(lastSeq.trim());
        }
        return seq;
    }

    public List listIdsBefore(final Connection conn, final long maxDate) throws SQLException {
        // Obtain a list of the sequence numbers of all activities dated at or before maxDate.
        PreparedStatement ppst = null;
        // This builds a SELECT of SEQUENCE_NUMBER with a single cutoff placeholder.
        final String sql = buildIdsBeforeSql();
        try {
            ppst = conn.prepareStatement(sql);
            // maxDate is epoch milliseconds, as java.util.Date takes them. It is rendered with
            // dateToString, the same as bindTimestamps, so the cutoff is compared in the stored
            // text form.
            ppst.setString(1, SqlUtils.dateToString(new Date(maxDate)));
            final ResultSet rs = ppst.executeQuery();
            final List sequenceNums = new ArrayList();
            while ( rs.next() ) {
                sequenceNums.add(rs.getString(1));
            }
            rs.close();
            return sequenceNums;
        } finally {
            if ( ppst != null ) {
                ppst.close();
            }
        }
    }
    
    /**
     * Inserts the activity.
     *
     * @param conn The database connection
     * @param activity The activity to save
     * @param warnings The list receiving the truncated fields
     * @throws SQLException on any failure
     */
    public void insertActivity(final Connection conn, final UserActivity activity, final List warnings)
    throws SQLException {
        super.insert(conn, activity, warnings);
    }

    /**
     * Builds the sql based on the type of filter.
     *
     * @param filter The filter containing the search criteria
     * @return The generated sql
     */
    private String buildQuery(final ActivityFilter filter) {
        // The first matching type wins, so a filter that is more than one of these types follows
        // the earliest branch.
        String sql = null;
        if ( filter instanceof TimeRangeFilter ) {
            sql = buildTimestampQuery((TimeRangeFilter)filter);
        } else if ( filter instanceof ObjectIdFilter ) {
            sql = buildObjectIdQuery((ObjectIdFilter)filter);
        } else if ( filter instanceof ObjectTypeFilter ) {
            sql = buildObjectTypeQuery((ObjectTypeFilter)filter);
        } else if ( filter instanceof UserIdFilter ) {
            sql = buildUserIdQuery((UserIdFilter)filter);
        } else if ( filter instanceof UserIpFilter ) {
            sql = buildUserIpQuery((UserIpFilter)filter);
        }
        return sql;
    }

    private String buildTimestampQuery(final TimeRangeFilter filter) {
        final StringBuffer sql = buildSelectAllSql();
        // Both bounds are inclusive. bindTimestamps sets the start at index 1 and the end at index
        // 2.
        sql.append(" WHERE TIMESTAMP >= ? AND TIMESTAMP <= ?");
        return sql.toString();
    }

    private String buildObjectIdQuery(final ObjectIdFilter filter) {
        final StringBuffer sql = buildSelectAllSql();
        // This is a substring match, because bindObjectId wraps the value in %.
        sql.append(" WHERE OBJECT_ID LIKE ?");
        return sql.toString();
    }

    private String buildObjectTypeQuery(final ObjectTypeFilter filter) {
        final StringBuffer sql = buildSelectAllSql();
        // This is an exact match, unlike the LIKE filters used for ids and addresses.
        sql.append(" WHERE OBJECT_TYPE = ?");
        return sql.toString();
    }

    private String buildUserIdQuery(final UserIdFilter filter) {
        final StringBuffer sql = buildSelectAllSql();
        sql.append(" WHERE USER_ID LIKE ?");
        return sql.toString();
    }

    private String buildUserIpQuery(final UserIpFilter filter) {
        final StringBuffer sql = buildSelectAllSql();
        sql.append(" WHERE USER_IP_ADDRESS LIKE ?");
        return sql.toString();
    }

    private String buildIdsBeforeSql() {
        final StringBuffer sql = new StringBuffer();
        sql.append("SELECT SEQUENCE_NUMBER FROM " + table.getName() + " WHERE TIMESTAMP <= ?");
        return sql.toString();
    }

    /**
     * Selects every table column in definition order with commas between them, for example "SELECT
     * A, B FROM T". Callers append their own WHERE clause.
     */
    private StringBuffer buildSelectAllSql() {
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

    private void bindParameters(final PreparedStatement ppst, final ActivityFilter criteria) throws SQLException {
        if ( criteria instanceof TimeRangeFilter ) {
            bindTimestamps(ppst, (TimeRangeFilter)criteria);
        } else if ( criteria instanceof ObjectIdFilter ) {
            bindObjectId(ppst, (ObjectIdFilter)criteria);
        } else if ( criteria instanceof ObjectTypeFilter ) {
            bindObjectType(ppst, (ObjectTypeFilter)criteria);
        } else if ( criteria instanceof UserIdFilter ) {
            bindUserId(ppst, (UserIdFilter)criteria);
        } else if ( criteria instanceof UserIpFilter ) {
            bindUserIp(ppst, (UserIpFilter)criteria);
        }
    }

    private void bindTimestamps(final PreparedStatement ppst, final TimeRangeFilter criteria) throws SQLException {
         ppst.setString(1, SqlUtils.dateToString(criteria.getStartDate()));
         ppst.setString(2, SqlUtils.dateToString(criteria.getEndDate()));
    }

    private void bindObjectId(final PreparedStatement ppst, final ObjectIdFilter criteria) throws SQLException {
        // For example "42" binds "%42%", which matches any OBJECT_ID containing 42. A % or _
        // inside the value also acts as a LIKE wildcard.
        ppst.setString(1, "%" + criteria.getObjectId() + "%");
    }

    private void bindObjectType(final PreparedStatement ppst, final ObjectTypeFilter criteria) throws SQLException {
        // The toString form of the object type is compared exactly.
        ppst.setString(1, criteria.getObjectType().toString());
    }

    private void bindUserId(final PreparedStatement ppst, final UserIdFilter criteria) throws SQLException {
        ppst.setString(1, "%" + criteria.getUserId() + "%");
    }

    private void bindUserIp(final PreparedStatement ppst, final UserIpFilter criteria) throws SQLException {
        ppst.setString(1, "%" + criteria.getUserIpAddress() + "%");
    }

    @Override
    public void insert(final Connection conn, final Object activity, final List warnings) throws SQLException {
        // activity must be a UserActivity or the cast throws ClassCastException. insertActivity
        // calls super.insert, so the call does not loop back here.
        this.insertActivity(conn, (UserActivity)activity, warnings);
    }
}
