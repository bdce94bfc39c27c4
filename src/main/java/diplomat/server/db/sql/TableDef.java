/*
 * Holds one table's name, ordered columns, primary-key column name and at most one foreign key,
 * filled in by DefinitionParser.
 */
package diplomat.server.db.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which contains a database table
 * as parsed by <code>DefinitionParser</code>.
 */
public class TableDef{
	String name;
	List columns;
	String primaryKey;
	ForeignKeyDef foreignKey;
	
	public TableDef(){
		this("");
	}
	
	public TableDef(String name){
		this.name = name;
		// Columns keep the order of the addColumn calls, which the DAO uses for SQL positions.
		this.columns = new ArrayList();//ColumnDef
		// Null means no primary key, so no column is marked PRIMARY KEY.
		this.primaryKey = null;
		this.foreignKey = null;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void addColumn(ColumnDef fdef){
		columns.add(fdef);
	}
	
	public void setPrimaryKey(String primaryKey){
		this.primaryKey = primaryKey;
	}
	
	public void setForeignKey(ForeignKeyDef fkey){
		foreignKey = fkey;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Returns the live list rather than a copy, so caller changes alter this definition.
	 */
	public List getColumns(){
		return columns;
	}
	
	public String getPrimaryKey(){
		return primaryKey;
	}
	
	public ForeignKeyDef getForeignKey(){
		return foreignKey;
	}
	
}
