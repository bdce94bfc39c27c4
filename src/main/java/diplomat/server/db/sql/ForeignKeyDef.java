package diplomat.server.db.sql;

/**
 * Class which defines field data required for
 * a CREATE TABLE statement including which field
 * points to what other field in a different table.
 */
class ForeignKeyDef{
	/**
	 * Unset parts stay empty strings rather than null, so generated DDL holds empty names instead
	 * of "null".
	 */
	String constraintName = "";
	String fieldName = "";
	String parentTable = "";
	String parentField = "";
	
	public ForeignKeyDef(){
	}
	
	public void setConstraintName(String constraintName){
		this.constraintName = constraintName;
	}
	
	public void setFieldName(String fieldName){
		this.fieldName = fieldName;
	}
	
	public void setParentTable(String parentTable){
		this.parentTable = parentTable;
	}
	
	public void setParentField(String parentField){
		this.parentField = parentField;
	}

	public String getConstraintName(){
		return constraintName;
	}
	
	public String getFieldName(){
		return fieldName;
	}
	
	public String getParentTable(){
		return parentTable;
	}
	
	public String getParentField(){
		return parentField;
	}

}
