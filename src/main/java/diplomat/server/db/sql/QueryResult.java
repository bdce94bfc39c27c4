/*
 * Copies a JDBC result set into memory as a list of column names and a list of rows, each row a
 * list holding every column as a string, then serves rows by index.
 */
package diplomat.server.db.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QueryResult {
	public QueryResult(ResultSet results) throws SQLException {
		ResultSetMetaData metaData = results.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			columnNames.add(metaData.getColumnName(i));
		}
		// Every row gets one entry per metadata column, so getRow(i).get(j) is column j+1 of the
		// result set.
		rows = new ArrayList<List>();
		while(results.next()) {
			List row = new ArrayList();
			// Reads each column the metadata names; an error of the driver reaches the caller
			for (int i = 1; i <= columnNames.size(); i++) {
				row.add(results.getString(i));
			}
			rows.add(row);
		}
	}
	public List getRow(int index) {
		return (List)rows.get(index);
	}
	public int getRowCount() {
		return rows.size();
	}
	/**
	 * Initialised at declaration, so the list exists before the constructor body fills it.
	 */
	List columnNames = new ArrayList();
	List rows;
}
