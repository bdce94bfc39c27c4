/*
 * Reads, updates and deletes job audit rows over a caller-supplied JDBC connection, building on
 * AbstractTableDao with an AuditRecordFieldMapper for column mapping. A search takes two steps.
 * buildSelectQuery picks the SQL text from the filter's runtime type, then bindCriteria binds
 * parameters for that same type. The placeholder order written by each build method must therefore
 * match its bind method. START_TIME is compared and bound in the string form SqlUtils produces.
 * The methods here close the statements they open but never the connection.
 */
package diplomat.server.db.audit.sql;

import diplomat.common.AuditRecord;
import diplomat.common.DbSettings;
import diplomat.model.Direction;
import diplomat.model.DateRangeFilter;
import diplomat.model.TransactionFilter;
import diplomat.model.TextSearchFilter;
import diplomat.model.IdListFilter;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.SqlUtils;
import diplomat.server.db.sql.TableDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * JDBC access to the job audit table.
 */
public class AuditRecordDao extends AbstractTableDao {

	public AuditRecordDao(TableDef table, DbSettings dbSettings) {
		super(table, dbSettings, new AuditRecordFieldMapper());
	}
	
	@Override
	protected AuditRecord newRecord() {
		return new AuditRecord();
	}
	
    /**
     * Deletes the record, keyed on JOB_AUDIT_ID, taken from the record itself.
     */
    public void delete(Connection conn, AuditRecord job) throws SQLException {
    	super.deleteByField(conn, "JOB_AUDIT_ID", job.getJobAuditId());
    }


	/**
	 * Search for all transactions which meet the filter criteria
	 * 
	 * @param conn database connection
	 * @param filter criteria used to select records
	 * @return list of matching records
	 * @throws SQLException
	 */
	public List findByCriteria(Connection conn, TransactionFilter filter) throws SQLException {
		PreparedStatement ps = null;
		String sql = buildSelectQuery(filter);
		// A filter of any other type yields no SQL, and the method returns an empty list without
		// touching the database.
		if (sql == null) {
			return new ArrayList();
		}
		try {
			ps = conn.prepareStatement(sql);
			// Binding uses the same instanceof chain as buildSelectQuery, so the parameters line
			// up with the placeholders that were just written.
			bindCriteria(ps, filter);
			ResultSet rs = ps.executeQuery();
			// Rows become records through the inherited readAll.
			List results = super.readAll(rs);
			rs.close();
			return results;
		} finally {
			// The statement is closed in finally even when binding or the query throws. The result
			// set is closed only on the normal path.
			if (ps != null) ps.close();
		}
	}

	
	// return list of job audit IDs that started before a given time
	public List findIdsStartedBefore(Connection conn, Date date) throws SQLException {
		PreparedStatement ps = null;
		String sql = buildIdsStartedBeforeSql();
		try {
			ps = conn.prepareStatement(sql);
			// The cutoff is bound as a SqlUtils date string, and the comparison is inclusive.
			ps.setString(1, SqlUtils.dateToString(date));
			ResultSet rs = ps.executeQuery();
			List results = new ArrayList();
			while (rs.next()) {
				// Only the first selected column, JOB_AUDIT_ID, is read, so the list holds id
				// strings.
				results.add(rs.getString(1));
			}
			rs.close();
			return results;
		} finally {
			if (ps != null) ps.close();
		}
	}
	
    public Date findEarliestStartTime(Connection conn) throws SQLException {
		Date date = null;
		// A null from queryMin is returned as a null date instead of being parsed.
		String value = super.queryMin(conn, "START_TIME");
		if (value != null) {
			date = SqlUtils.parseDate(value);
		}
		return date;
	}

    public Date findLatestStartTime(Connection conn) throws SQLException {
		Date date = null;
		// As with the earliest time, a null maximum gives a null date.
		String value = super.queryMax(conn, "START_TIME");
		if (value != null) {
			date = SqlUtils.parseDate(value);
		}
		return date;
	}

	/**
	 * Find an existing transaction given its id.
	 * @param conn handle to the database
	 * @param id transaction to fetch
	 * @return Object representing the Transaction
	 * @throws SQLException
	 */
    public AuditRecord findById(Connection conn, String id) throws SQLException {
    	// The row is matched on JOB_AUDIT_ID, and the inherited result is cast to AuditRecord.
    	return (AuditRecord)super.findOne(conn, "JOB_AUDIT_ID", id);
    }
    
    public void update(Connection conn, AuditRecord job, List warnings) throws SQLException {
    	// The row is matched on JOB_AUDIT_ID. The warnings list is passed unchanged to the
    	// inherited update.
    	super.update(conn, job, "JOB_AUDIT_ID", warnings);
    }
    
	/**
	 * Build the correct query based on search criteria
	 */
	private String buildSelectQuery(TransactionFilter filter) {
		// Unknown filter types return null, which findByCriteria treats as no matches.
		if (filter instanceof TextSearchFilter) {
			return buildTextSearchWhere((TextSearchFilter)filter);
		} else if (filter instanceof DateRangeFilter) {
			return buildDateRangeWhere((DateRangeFilter)filter);
		} else if (filter instanceof IdListFilter) {
			return buildIdListWhere((IdListFilter)filter);
		} else {
			return null;
		}
	}

    private String buildTextSearchWhere(TextSearchFilter textSearch) {
    	StringBuffer sql = buildSelectAllSql();
		// Eight LIKE placeholders joined by OR. bindTextSearch fills each one by index, so adding
		// a column here needs another setString there.
		sql.append(" WHERE TRANSACTION_ID LIKE ?");
		sql.append(" OR TRANSACTION_TYPE LIKE ?");
		sql.append(" OR STATUS LIKE ?");
		sql.append(" OR SOURCE_PARTNER_ID LIKE ?");
		sql.append(" OR DEST_PARTNER_ID LIKE ?");
		sql.append(" OR PRE_COMMAND LIKE ?");
		sql.append(" OR POST_COMMAND LIKE ?");
		sql.append(" OR CL_SERVER_TYPE LIKE ?");    	
		return sql.toString();
    }
    
    private String buildDateRangeWhere(DateRangeFilter dateRange) {
    	StringBuffer sql = buildSelectAllSql();
		// Both bounds are inclusive. bindDateRange binds the start date first and the end date
		// second.
		sql.append(" WHERE START_TIME >= ?");
		sql.append(" AND START_TIME <= ?");
		return sql.toString();
    }

    private String buildIdListWhere(IdListFilter idListFilter) {
    	StringBuffer sql = buildSelectAllSql();
		// For ids {"T1", "<All Inbound>"} this gives "WHERE TRANSACTION_ID = ? OR TRANSACTION_TYPE
		// = ?". An empty id array leaves the statement ending in "WHERE " with no condition.
		sql.append(" WHERE ");
		
        Object[] idList = idListFilter.getIds();    	
    	for (int i = 0; i < idList.length; i++) {
    		String compare = null;
    		// The two marker strings compare against TRANSACTION_TYPE instead of the id column.
    		// bindIdList then binds the matching Direction value in their place.
    		if (idList[i].toString().equals("<All Inbound>") || 
    				idList[i].toString().equals("<All Outbound>")) {
    			compare = "TRANSACTION_TYPE = ?";
    		} else {
    			compare = "TRANSACTION_ID = ?";
    		}
    		if (i > 0) {
    			sql.append(" OR ");
    		}
    		sql.append(compare);
    	}

		return sql.toString();
    }

    private String buildIdsStartedBeforeSql() {
		StringBuffer sql = new StringBuffer();
		// Selects only the id column, unlike the full column list used by searches.
		sql.append("SELECT JOB_AUDIT_ID FROM " + table.getName() + " WHERE START_TIME <= ?");
		return sql.toString();
    }
    
	/**
	 * Produce search Db query
	 */
	private StringBuffer buildSelectAllSql() {
		// Build the list of columns to be queried
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		boolean first = true;
		Iterator it = table.getColumns().iterator();
		while (it.hasNext()) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(((ColumnDef)it.next()).getName());
		}
		sql.append(" FROM " + table.getName());
		return sql;
	}
    
	private void bindCriteria(PreparedStatement ps, TransactionFilter filter) throws SQLException {
		if (filter instanceof TextSearchFilter) {
			bindTextSearch(ps, (TextSearchFilter)filter);
		} else if (filter instanceof DateRangeFilter) {
			bindDateRange(ps, (DateRangeFilter)filter);
		} else if (filter instanceof IdListFilter) {
			bindIdList(ps, (IdListFilter)filter);
		}
	}
	
	private void bindTextSearch(PreparedStatement ps, TextSearchFilter textSearch) throws SQLException  {
		// the same pattern is bound to all 8 searched columns
		String searchText = '%' + textSearch.getSearchText() + '%';
		ps.setString(1, searchText);
		ps.setString(2, searchText);
		ps.setString(3, searchText);
		ps.setString(4, searchText);
		ps.setString(5, searchText);
		ps.setString(6, searchText);
		ps.setString(7, searchText);
		ps.setString(8, searchText);
	}

	private void bindDateRange(PreparedStatement ps, DateRangeFilter dateRange) throws SQLException  {
		ps.setString(1, SqlUtils.dateToString(dateRange.getStartDate()));
		ps.setString(2, SqlUtils.dateToString(dateRange.getEndDate()));
	}

	private void bindIdList(PreparedStatement ps, IdListFilter idListFilter) throws SQLException  {
		// The index advances once per id, in the same order buildIdListWhere wrote the
		// placeholders.
		int iParam = 1;
        Object[] idList = idListFilter.getIds();    	
    	for (int i = 0; i < idList.length; i++) {
    		if (idList[i].toString().equals("<All Inbound>")) {
    			ps.setString(iParam++, Direction.INBOUND.toString());
    		} else if (idList[i].toString().equals("<All Outbound>")) {
    			ps.setString(iParam++, Direction.OUTBOUND.toString());
    		} else {
    			ps.setString(iParam++, idList[i].toString());
    		}
    	}
	}

}
