package diplomat.server.db.sql;

import java.sql.SQLException;

/**
 * FieldAccessor - to be implemented by those who need to read a
 * field from an object, based on the column name. Used by the
 * DAO.
 */
public interface FieldAccessor{
   
    /**
     * getValue - given an object and a field name, return the string value 
     * of that field.
     */
    public String getValue(Object obj, String colName);
    
    /**
     * setValue - given an object, a field name, and a string value, 
     * set that field with that value.
     */
    public void setValue(Object obj, String colName, String value)
    	throws SQLException;
 
}
