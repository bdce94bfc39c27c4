package diplomat.server.db.jobHistory.derby;

import diplomat.common.DbSettings;
import diplomat.common.FileHistoryRecord;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.TableDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Persistor for File History "Table"
 */
class FileHistoryTable extends AbstractTableDao {

    public FileHistoryTable(TableDef table, DbSettings dbSettings) {
        super(table, dbSettings, new FileHistoryRecordAccessor());
    }

    @Override
    protected FileHistoryRecord newRecord() {
        return new FileHistoryRecord();
    }
    
    public void deleteBySequence(Connection conn, String sequence) throws SQLException {
        super.deleteByField(conn, "SEQUENCE", sequence);
    }
    
    public List findBySequence(Connection conn, String sequence) throws SQLException {
        return super.findByField(conn, "SEQUENCE", sequence);
    }
    
    public void insertRecord(Connection conn, FileHistoryRecord r, List stringTruncations) throws SQLException {
        super.insert(conn, r, stringTruncations);
    }
    
    /**
     * Rows are identified by SEQUENCE plus SOURCE_FILENAME, so neither key can be changed by an
     * update. Parameters are bound in the column order buildUpdateSql uses, skipping the same
     * two columns. Example: for columns SEQUENCE, SOURCE_FILENAME, STATUS and SIZE, STATUS and
     * SIZE bind to 1 and 2, and the keys bind to 3 and 4.
     */
    public void updateRecord(Connection conn, FileHistoryRecord r, List stringTruncations) throws SQLException {
        PreparedStatement stmt = null;
        String sql = buildUpdateSql();
        try {
            stmt = conn.prepareStatement(sql);
            
            int colIndex = 1;
            
            for (Iterator iter=table.getColumns().iterator(); iter.hasNext();) {
                ColumnDef col = (ColumnDef) iter.next();
                
                // set values for all but "SEQUENCE" and "SOURCE_FILENAME" columns.                
                if (!col.getName().equals("SEQUENCE")
                        && !col.getName().equals("SOURCE_FILENAME")) {
                    stmt.setString(colIndex++, super.truncateValue(r, col, stringTruncations));
                }                
            }
            
            // set parameters for "where" clause.
            stmt.setString(colIndex++, accessor.getValue(r, "SEQUENCE"));
            stmt.setString(colIndex++, accessor.getValue(r, "SOURCE_FILENAME"));
            
            stmt.executeUpdate();
        
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
    
    /**
     * Builds an UPDATE statement whose placeholder order must match updateRecord. The
     * skipped-column list must stay in step with it.
     */
    private String buildUpdateSql() {
        StringBuffer buf = new StringBuffer();
        
        buf.append("UPDATE " + table.getName() + " SET ");
        
        boolean firstItem = true;
        for (Iterator iter=table.getColumns().iterator(); iter.hasNext();) {
            ColumnDef col = (ColumnDef) iter.next();
            
            // build parameters for all but "SEQUENCE" and "SOURCE_FILENAME" columns.
            if (!col.getName().equals("SEQUENCE")
                    && !col.getName().equals("SOURCE_FILENAME")) {
                if (!firstItem) {
                    buf.append(", ");
                }
                firstItem = false;
                buf.append(col.getName() + " = ?");
            }                
        }
        buf.append(" WHERE SEQUENCE = ? AND SOURCE_FILENAME = ?");
        return buf.toString();
    }

    @Override
    public void insert(Connection conn, Object o, List stringTruncations) throws SQLException {
        insertRecord(conn, (FileHistoryRecord) o, stringTruncations);
    }
}
