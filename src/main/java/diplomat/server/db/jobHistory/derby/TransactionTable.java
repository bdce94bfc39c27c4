/*
 * Stores and queries job history rows by tying the generic table access base class to
 * JobHistoryRecord through JobHistoryRecordAccessor. Every public method works on a connection the
 * caller supplies and mostly forwards to a base-class operation with a fixed column name such as
 * SEQUENCE, TRANSACTION_ID or START_TIME. Only selectTransactionIds builds and runs its own SQL.
 */
package diplomat.server.db.jobHistory.derby;

import diplomat.common.DbSettings;
import diplomat.common.JobHistoryRecord;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.SqlUtils;
import diplomat.server.db.sql.TableDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Table access object that inserts, updates, deletes and queries
 * job history records.
 */
class TransactionTable extends AbstractTableDao {

    public TransactionTable(TableDef tableDef, DbSettings dbSettings) {
        // The accessor converts between column strings and JobHistoryRecord fields for the base
        // class.
        super(tableDef, dbSettings, new JobHistoryRecordAccessor());
    }

    @Override
    protected JobHistoryRecord newRecord() {
        return new JobHistoryRecord();
    }

    public void insert(Connection connection, JobHistoryRecord record, List warnings) throws SQLException {
        super.insert(connection, record, warnings);
    }

    public void deleteBySequence(Connection connection, String sequence) throws SQLException {
        super.deleteByField(connection, "SEQUENCE", sequence);
    }

    public List findByTransactionId(Connection connection, String transactionId) throws SQLException {
        return super.findByField(connection, "TRANSACTION_ID", transactionId);
    }

    /**
     * Returns 0 when the max query gives null or blank, as on an empty table; otherwise the
     * trimmed text is parsed, so " 42" yields 42.
     */
    public int maxSequence(Connection connection) throws SQLException {
        int seq = 0;
        String tmp = super.queryMax(connection, "SEQUENCE");
        if (tmp != null && tmp.trim().length() > 0) {
            seq = Integer.parseInt(tmp.trim());
        }
        return seq;
    }

    public List findByStartTimeAtMost(Connection connection, Date startTime) throws SQLException {
        // The date is formatted with the same SqlUtils.dateToString used by the accessor, so it is
        // compared in the stored string form.
        return super.findAtMost(connection, "START_TIME", SqlUtils.dateToString(startTime));
    }

    public JobHistoryRecord findLatestByField(Connection connection, String fieldName, String value) throws SQLException {
        JobHistoryRecord record = null;
        List records = super.findByField(connection, fieldName, value);
        // Returns null when no row matches; otherwise the list is sorted by JobHistoryRecord's
        // natural ordering and the last, greatest element is taken.
        if(records.size() > 0) {
        	Collections.sort(records);
        	record = (JobHistoryRecord)records.get(records.size() - 1);
        }
        return record;
    }

    private  String buildTransactionIdSql() {
        return "SELECT TRANSACTION_ID FROM " + super.table.getName();
    }

    public Set selectTransactionIds(Connection connection) throws SQLException {
        PreparedStatement statement = null;
        String sql = buildTransactionIdSql();

        try {
            statement = connection.prepareStatement(sql);
            ResultSet resultSet = statement.executeQuery();
            // A set keeps one entry per transaction ID even when several rows share it.
            Set transactionIds = new HashSet();
            while (resultSet.next()) {
                transactionIds.add(super.readString(resultSet, 1));
            }
            return transactionIds;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    public void updateBySequence(Connection connection, JobHistoryRecord record, List warnings) throws SQLException {
        super.update(connection, record, "SEQUENCE", warnings);
    }

    /**
     * Casts and forwards to the typed insert, which calls super.insert directly, so the call does
     * not loop back here.
     */
    @Override
    public void insert(Connection connection, Object target, List warnings) throws SQLException {
        insert(connection, (JobHistoryRecord)target, warnings);
    }
}
