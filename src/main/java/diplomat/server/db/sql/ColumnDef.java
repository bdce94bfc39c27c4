package diplomat.server.db.sql;

/**
 * Class which defines field data required for
 * a CREATE TABLE statement including the field name,
 * the SQL data type, and the string length of a VARCHAR.
 */
public class ColumnDef{
	String name = "";
	SqlType type = SqlType.VARCHAR;
	/**
	 * A length of -1 adds no "(n)" to DDL and turns off truncation.
	 */
	int length = -1;//Set to -1 when the datatype has no default length
	boolean nullAllowed = true;
	/**
	 * When true, an oversized value keeps its end rather than its start.
	 */
	boolean truncateLeft = false;
	
	/**
	 * The default is an unnamed, nullable VARCHAR with no length, truncated on the right.
	 */
	public ColumnDef(){
		this("", SqlType.VARCHAR, -1, true, false);
	}
	
	public ColumnDef(String name, SqlType type, int length, boolean nullAllowed, boolean truncateLeft){
		this.name = name;
		this.type = type;
		this.length = length;
		this.nullAllowed = nullAllowed;
		this.truncateLeft = truncateLeft;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setType(SqlType type){
		this.type = type;
	}
	
	public void setLength(int length){
		this.length = length;
	}
	
	public void setNullAllowed(boolean nullAllowed){
		this.nullAllowed = nullAllowed;
	}
	
	public void setTruncateLeft(boolean truncateLeft){
		this.truncateLeft = truncateLeft;
	}
	
	public String getName(){
		return name;
	}
	
	public SqlType getType(){
		return type;
	}
	
	public int getLength(){
		return length;
	}
	
	public boolean isNullAllowed(){
		return nullAllowed;
	}
	
	public boolean isTruncateLeft(){
		return truncateLeft;
	}
	
}
