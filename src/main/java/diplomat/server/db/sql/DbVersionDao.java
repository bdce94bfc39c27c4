package diplomat.server.db.sql;

import diplomat.common.DbSettings;
import diplomat.common.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * DbVersionDao 
 *
 * DAO for the database version table.
 */
public class DbVersionDao extends AbstractTableDao{
	
    public DbVersionDao(TableDef tdef, DbSettings settings){
		super(tdef, settings, new DbPropertyAccessor());
	}

	@Override
	protected Row newRecord(){
		return new Row();
	}
	
	/**
	 * Updates the version stored in the record with DBID 1.
	 */
	public void updateVersion(String version, Connection con) throws SQLException{
	    // The update is keyed on DBID, so the Row's DBID value picks the row and every other
	    // column is rewritten.
	    Row row = new Row(version);
        // Truncation warnings go into a throwaway list and are dropped.
        super.update(con, row, "DBID", new ArrayList());
	}
	
	/**
	 * Returns the version stored in the record with DBID 1, or null if there is none.
	 */
	public String getVersion(Connection con)
		throws SQLException{
		
		// The result is null when no row has DBID 1. CreateDDL seeds that row.
		Row row = (Row)super.findOne(con,"DBID","1");
		return (row == null ? null : row.getVersion());
	}
	
	/**
	 * Inserts a record holding the given version.
	 */
	public void insertVersion(Connection con, String version)
		throws SQLException{
		Row row = new Row(version);
		super.insert(con, row, new ArrayList());
	}
}
