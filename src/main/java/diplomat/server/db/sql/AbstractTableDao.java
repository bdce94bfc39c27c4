/*
 * Builds SQL text from a TableDef's column list and runs it over a caller-supplied JDBC Connection
 * to create, query, insert, update and delete rows of one table. Every statement lists columns in
 * the order getColumns returns them, so the placeholders bound in insert and update and the result
 * columns read back by readRecord line up by position. Values move between beans and columns only
 * as strings through the FieldAccessor, and subclasses supply, through newRecord, the empty object
 * each read row is filled into. Each public method prepares one statement and closes it in a
 * finally block; none of them commits or closes the connection.
 */
package diplomat.server.db.sql;

import diplomat.common.DbSettings;
import diplomat.server.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides database-specific
 * (MySQL, MS SQL Server, Apache Derby) SQL code, independent of the classes
 * being persisted.
 */
public abstract class AbstractTableDao{
    
	/**
	 * Column order in this definition fixes both the parameter positions and the result positions
	 * of every generated statement.
	 */
	protected TableDef table;
	/**
	 * Consulted only when building CREATE TABLE, to add a storage-engine clause for one database
	 * type.
	 */
	protected DbSettings settings;
	/**
	 * Converts between bean fields and the string values bound to or read from columns, keyed by
	 * column name.
	 */
	protected FieldAccessor accessor;
	
	public AbstractTableDao(TableDef tdef, DbSettings settings, FieldAccessor accessor){
		this.table = tdef;
		this.settings = settings;
		this.accessor = accessor;
	}
    
    /**
     * Executes the DDL from buildCreateSql; any SQLException reaches the caller after the
     * statement is closed.
     */
    public void createTable(Connection con) throws SQLException {
        PreparedStatement ps = null;
        String sql = buildCreateSql();
        try{
            ps = con.prepareStatement(sql);
            ps.executeUpdate();
        }finally{
            if( ps != null )
                ps.close();
        }
    }
    
    /**
     * Deletes every row whose colName equals value; value is bound as a parameter but colName is
     * spliced into the SQL text, so it must be an actual column name.
     */
    public void deleteByField( Connection con, String colName, String value ) throws SQLException {
        PreparedStatement ps = null;
        String sql = buildDeleteSql(colName);
        try{
            ps = con.prepareStatement(sql);
            ps.setString(1,value);
            ps.executeUpdate();
        }finally{
            if( ps != null )
                ps.close();
        }
    }
    
    /**
     * Removes all rows but leaves the table in place.
     */
    public void deleteAll( Connection con ) throws SQLException {
        PreparedStatement ps = null;
        String sql = buildDeleteAllSql();
        try{
            ps = con.prepareStatement(sql);
            ps.executeUpdate();
        }finally{
            if( ps != null )
                ps.close();
        }
    }

	/**
	 * Returns the column maximum read as a string; on an empty table MAX yields one NULL row, so
	 * the result is null.
	 */
	public String queryMax(Connection con, String colName) throws SQLException {
		PreparedStatement ps = null;
        String sql = buildMaxSql(colName);
        try{
            ps = con.prepareStatement(sql);
            String out = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                out = rs.getString(1);
            rs.close();
            return out;
        } finally {
            if( ps != null )
                ps.close();
        }
	}
	
    /**
     * Same flow as queryMax, using MIN.
     */
    public String queryMin(Connection con, String colName) throws SQLException {
		PreparedStatement ps = null;
        String sql = buildMinSql(colName);
        try{
            ps = con.prepareStatement(sql);
            String out = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                out = rs.getString(1);
            rs.close();
            return out;
        } finally {
            if( ps != null )
                ps.close();
        }
	}
    
    /**
     * Returns COUNT(*) as an int, and 0 if no row comes back.
     */
    public int count(Connection con) throws SQLException {
        PreparedStatement ps = null;
        String sql = buildCountSql();
        try{
            ps = con.prepareStatement(sql);
            int count = 0;
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                count = rs.getInt(1);
            rs.close();
            return count;
        } finally {
            if( ps != null )
                ps.close();
        }
    }

    /**
     * Unlike findAll, this hands the open ResultSet to QueryResult, and the set is closed as soon
     * as the QueryResult constructor returns.
     */
    public QueryResult selectAll(Connection con) throws SQLException {
        
        PreparedStatement ps = null;
        String sql = buildSelectAllSql();
        try{
            ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            QueryResult qr = new QueryResult(rs);
            rs.close();
            return qr;
        } finally {
            if( ps != null )
                ps.close();
        }
    }
    
	/**
	 * Binds one parameter per column, after truncating each value to its column length. Each
	 * shortened value adds a FieldTruncation to warnings, so the list must accept additions.
	 */
	public void insert(Connection con, Object bean, List warnings) throws SQLException {
	    PreparedStatement ps = null;
	    String sql = buildInsertSql();
	    
	    try{
	        ps = con.prepareStatement(sql);
	        // JDBC parameter indexes start at 1, and i advances once per column to match the
	        // placeholders of buildInsertSql.
	        ColumnDef fdef; int i=1;
	        List l = table.getColumns();
	        Iterator iter = l.iterator();
	        while (iter.hasNext()){
	            fdef = (ColumnDef)iter.next();
	            bindParameter(ps, i++, fdef, truncateValue(bean,fdef,warnings));
	        }
	        ps.executeUpdate();
	    }finally{
	        if( ps != null )
	            ps.close();
	    }
		
	}
	
	/**
	 * Builds one record per row via readRecord; an empty table gives an empty list.
	 */
	public List findAll(Connection con) throws SQLException{
		PreparedStatement ps = null;
		String sql = buildSelectAllSql();
		try{
			ps = con.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			List out = readAll(rs);
			rs.close();
			return out;
		}finally{
			if (ps != null)
				ps.close();
		}
	}
	
	public List findByField(Connection con, String colName, String value) throws SQLException{
		PreparedStatement ps = null;
		String sql = buildSelectWhereSql(colName);
		try{
			ps = con.prepareStatement(sql);
			ps.setString(1,value);
			ResultSet rs = ps.executeQuery();
			List out = readAll(rs);
			rs.close();
			return out;
		}finally{
			if (ps != null)
				ps.close();
		}
	}
	
	/**
	 * Returns rows where colName is less than or equal to value, with the comparison done by the
	 * database.
	 */
	public List findAtMost(Connection con, String colName, String value) throws SQLException{
		PreparedStatement ps = null;
		String sql = buildSelectLessEqualSql(colName);
		try{
			ps = con.prepareStatement(sql);
			ps.setString(1,value);
			ResultSet rs = ps.executeQuery();
			List out = readAll(rs);
			rs.close();
			return out;
		}finally{
			if (ps != null)
				ps.close();
		}
	}

	/**
	 * Returns only the first matching row, ignoring any further matches, or null if none match.
	 */
	public Object findOne(Connection con, String colName, String value) throws SQLException{
		PreparedStatement ps = null;
		String sql = buildSelectWhereSql(colName);
		try{
			ps = con.prepareStatement(sql);
			ps.setString(1,value);
			ResultSet rs = ps.executeQuery();
			Object obj = null;
			if (rs.next()) obj = readRecord(rs);
			rs.close();
			return obj;
		}finally{
			if (ps != null)
				ps.close();
		}
	}
	
	/**
	 * Sets every column except colName and matches rows on colName. The loop skips colName so
	 * positions follow the SET list of buildUpdateSql, and the key value, read without truncation,
	 * is bound last for the WHERE placeholder. Example: columns A, KEY, B with colName KEY give
	 * UPDATE t SET A = ?, B = ? WHERE KEY = ?, bound as A at 1, B at 2, KEY at 3.
	 */
	public void update(Connection con, Object bean, String colName, List warnings) throws SQLException{
		PreparedStatement ps = null;
		String sql = buildUpdateSql(colName);
		try{
			ps = con.prepareStatement(sql);
			ColumnDef fdef; int i=1;
			List l = table.getColumns();
	        Iterator iter = l.iterator();
	        while (iter.hasNext()){
	            fdef = (ColumnDef)iter.next();
	            if (!fdef.getName().equals(colName)) //Don't pass in for the value in the where clause
	                bindParameter(ps, i++, fdef, truncateValue(bean,fdef,warnings));
	        }
	        //BIND PARAMETER FOR THE VALUE IN THE WHERE CLAUSE:
	        ps.setString(i++,accessor.getValue(bean,colName));
			ps.executeUpdate();
		}finally{
			if (ps != null)
				ps.close();
		}
	}

	
/***************************HELPER METHODS SUBCLASSES MAY REFERENCE *****************************/
    
    //CREATES AN EMPTY RECORD FOR THIS TABLE:  
    protected abstract Object newRecord();
	
	/**
	 * Returns the bean's string for the column, cut to the column length when it is longer; a null
	 * value or a length of -1 passes through unchanged.
	 */
	protected String truncateValue(Object bean, ColumnDef fdef, List warnings){
		String out = accessor.getValue(bean, fdef.getName());
		if (out != null && fdef.getLength() != -1 && out.length() > fdef.getLength()){
		    String truncated;
		    // Left truncation keeps the trailing characters. Example: with length 4, "ABCDEFG"
		    // becomes "DEFG" when truncateLeft is set and "ABCD" otherwise, and the column name,
		    // the original and the result are recorded in warnings.
		    if (fdef.isTruncateLeft())
		        truncated = out.substring(out.length()-fdef.getLength());
		    else
		        truncated = out.substring(0,fdef.getLength());
		    warnings.add(new FieldTruncation(fdef.getName(),out,truncated));
		    out = truncated;
		}
		return out;
	}

	/**
	 * Reads every remaining row from the cursor's current position; an empty result gives an empty
	 * list.
	 */
	protected List readAll(ResultSet rs) throws SQLException{
		List l = new ArrayList();
		while (rs.next()) l.add(readRecord(rs));
		return l;
	}
	
	protected String readString(ResultSet rs, int col) throws SQLException{
		String out = rs.getString(col);
		// A value made only of spaces comes back as an empty string, while a null stays null.
		if (out != null) out = out.trim();//Removes whitespace created by CHAR or VARCHAR
		return out;
	}
	
/**********************HELPER METHODS INTENDED ONLY FOR USE IN THIS CLASS **********************/	
	
	//Builds SQL to create this table:
    private String buildCreateSql() {
		// Produces the form CREATE TABLE T (NAME TYPE(LEN) NOT NULL PRIMARY KEY, ...). The length
		// is added only when it is not -1, NOT NULL only when nulls are disallowed, and PRIMARY
		// KEY only on the column named as the table's primary key.
		StringBuffer sqlCmd = new StringBuffer();
        sqlCmd.append("CREATE TABLE "+table.getName()+" (");
		// Suppresses the comma before the first column. The foreign-key clause below always adds
		// its own leading comma, so it relies on at least one column having been written.
		boolean first = true;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
		while (iter.hasNext()) {
		    fdef = (ColumnDef)iter.next();
		   	if (!first) sqlCmd.append(", ");
		    first = false;
		    sqlCmd.append(fdef.getName()+" "+fdef.getType().toString());
		    //ADD STRING LENGTH
		    if (fdef.getLength() != -1) 
		        sqlCmd.append("("+Integer.toString(fdef.getLength())+")");
		    //ADD "NOT NULL"
			if (!fdef.isNullAllowed()) sqlCmd.append(" NOT NULL");
			//ADD PRIMARY KEY
			if (fdef.getName().equals(table.getPrimaryKey()))
			    sqlCmd.append(" PRIMARY KEY");
		}
		//ADD FOREIGN KEY CONSTRAINTS:
		ForeignKeyDef fk = table.getForeignKey();
		// At most one foreign key per table; deleting a parent row cascades to the matching rows
		// here, while parent key updates take no action.
		if (fk != null)
		    sqlCmd.append(", CONSTRAINT "+fk.getConstraintName()+" FOREIGN KEY ("+fk.getFieldName()+
		    	") REFERENCES "+fk.getParentTable()+" ("+fk.getParentField()+") ON DELETE CASCADE"+
		    	" ON UPDATE NO ACTION");
		//END CREATE DDL
		sqlCmd.append(")");
		//MYSQL SPECIFIC STORAGE ENGINE:
		if (settings.isMySql()) sqlCmd.append(" ENGINE = InnoDB");
		return sqlCmd.toString();
	}

    private String buildDeleteAllSql() {
		StringBuffer sqlCmd = new StringBuffer();
        sqlCmd.append("DELETE FROM "+table.getName());
		return sqlCmd.toString();
	}
    
    private String buildDeleteSql( String colName ) {
		StringBuffer sqlCmd = new StringBuffer();
        sqlCmd.append("DELETE FROM "+table.getName()+" WHERE "+colName+" = ?");
		return sqlCmd.toString();
	}

	/**
	 * Copies the whole ASCII stream into memory and decodes the bytes with the platform default
	 * charset; an IOException during the copy is rethrown as SQLException.
	 */
	private String readClob(ResultSet rs, int col) throws SQLException{
		try{
			InputStream iStream = rs.getAsciiStream(col);
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();
			IoUtil.copy(iStream, oStream);
			return oStream.toString();
		}catch (IOException ioe){
			throw new SQLException("Error in getClobString",ioe);
		}
	}

	private String buildMaxSql(String colName) {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("SELECT MAX("+colName+") FROM "+table.getName());
		return sqlCmd.toString();
	}
	
	private String buildMinSql(String colName) {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("SELECT MIN("+colName+") FROM "+table.getName());
		return sqlCmd.toString();
	}
	
    private String buildCountSql() {
        StringBuffer sqlCmd = new StringBuffer();
        sqlCmd.append("SELECT COUNT(*) FROM "+table.getName());
        return sqlCmd.toString();
    }
	
	/**
	 * Fills a fresh newRecord object from the current row, reading column i for the i-th
	 * ColumnDef. This holds because every SELECT built here lists the columns in getColumns order.
	 * CLOB columns are streamed through readClob, and all others go through readString and are
	 * trimmed.
	 */
	private Object readRecord(ResultSet rs) throws SQLException{
		Object obj = newRecord(); String s;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
        int i = 1;
		while (iter.hasNext()){
		    fdef = (ColumnDef)iter.next();
		    s = null;
		    if (fdef.getType() == SqlType.CLOB)
			    s = readClob(rs,i++);
			else
			    s = readString(rs,i++);
		    accessor.setValue(obj, fdef.getName(), s);
		}
		return obj;
	}

	/**
	 * Lists all column names, then the same number of placeholders. Example: three columns give
	 * INSERT INTO T (A, B, C) VALUES(?, ?, ?).
	 */
	private String buildInsertSql() {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("INSERT INTO "+table.getName()+" (");
		boolean first = true;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
	    while (iter.hasNext()) {
	        fdef = (ColumnDef)iter.next();
	        if (!first) sqlCmd.append(", ");
	        first = false;
	        sqlCmd.append(fdef.getName());
		}
		sqlCmd.append(") VALUES(");
		first = true;
		// The second pass over the columns only counts them, writing one placeholder each.
		l = table.getColumns(); iter = l.iterator();
	    while (iter.hasNext()) {
	        fdef = (ColumnDef)iter.next();
	        if (!first) sqlCmd.append(", ");
			first = false;
			sqlCmd.append("?");
        }
	    sqlCmd.append(")");
		return sqlCmd.toString();
	}

	/**
	 * Names each column explicitly, rather than using *, so the result positions follow getColumns
	 * order for readRecord.
	 */
	private String buildSelectAllSql() {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("SELECT ");
		boolean first = true;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
	    while (iter.hasNext()) {
	        fdef = (ColumnDef)iter.next();
			if (!first) sqlCmd.append(", ");
			first = false;
			sqlCmd.append(fdef.getName());
        }
		sqlCmd.append(" FROM "+table.getName());
		return sqlCmd.toString();
	}
	
	/**
	 * Same column list with an equality filter; used by findByField and findOne.
	 */
	private String buildSelectWhereSql(String colName) {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("SELECT ");
		boolean first = true;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
		while (iter.hasNext()) {
		    fdef = (ColumnDef)iter.next();
			if (!first) sqlCmd.append(", ");
			first = false;
			sqlCmd.append(fdef.getName());
		}
		sqlCmd.append(" FROM "+table.getName());
		sqlCmd.append(" WHERE "+colName+" = ?");
		return sqlCmd.toString();
	}
	
	/**
	 * Same column list with a <= filter; used by findAtMost.
	 */
	private String buildSelectLessEqualSql(String colName) {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("SELECT ");
		boolean first = true;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
		while (iter.hasNext()) {
		    fdef = (ColumnDef)iter.next();
			if (!first) sqlCmd.append(", ");
			first = false;
			sqlCmd.append(fdef.getName());
		}
		sqlCmd.append(" FROM "+table.getName());
		sqlCmd.append(" WHERE "+colName+" <= ?");
		return sqlCmd.toString();
	}

	/**
	 * CLOB columns are bound as a character stream over the value; every other type is bound as a
	 * string, leaving conversion to the driver.
	 */
	private void bindParameter(PreparedStatement st, int col,ColumnDef fdef, String value) throws SQLException{
		if (fdef.getType() == SqlType.CLOB)
			st.setCharacterStream(col, new StringReader(value));
		else
			st.setString(col, value);
	}

	/**
	 * If colName is not one of the columns, every column appears in SET and the WHERE placeholder
	 * follows them all.
	 */
	private String buildUpdateSql(String colName) {
		StringBuffer sqlCmd = new StringBuffer();
		sqlCmd.append("UPDATE "+table.getName()+" SET ");
		boolean first = true;
		ColumnDef fdef; List l = table.getColumns(); Iterator iter = l.iterator();
		while (iter.hasNext()) {
		    fdef = (ColumnDef)iter.next();
			if (!fdef.getName().equals(colName)){
				if (!first) sqlCmd.append(", ");
				first = false;
				sqlCmd.append(fdef.getName()+" = ?");
			}
		}
		sqlCmd.append(" WHERE "+colName+" = ?");
		return sqlCmd.toString();
	}

}
