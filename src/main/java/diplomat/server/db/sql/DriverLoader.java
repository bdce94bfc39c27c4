package diplomat.server.db.sql;

import diplomat.common.DatabaseType;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Loads an instance of a JDBC 
 * driver based on the name of the SQL vendor.
 */
public class DriverLoader{
    
	/**
	 * Both ODBC types map to the same bridge driver. CUSTOM has no entry and uses the caller's
	 * name.
	 */
	private static Hashtable drivers = null;
	
    static{
	    drivers = new Hashtable();
	    drivers.put(DatabaseType.JDB, "org.apache.derby.jdbc.EmbeddedDriver");
		drivers.put(DatabaseType.MYSQL, "org.gjt.mm.mysql.Driver");
		drivers.put(DatabaseType.ODBC, "sun.jdbc.odbc.JdbcOdbcDriver");
		drivers.put(DatabaseType.SQL_SERVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		drivers.put(DatabaseType.SQL_SERVER_ODBC, "sun.jdbc.odbc.JdbcOdbcDriver");
    }
	
    /**
     * Loads the appropriate database driver into memory,
     * based on the specified SQL vendor (dbType); a custom
     * database type uses the given driver class name.
     */
    public static void loadDriver(DatabaseType dbType, String customDriverName) throws SQLException {

	    String driverName = null;
		if(dbType == DatabaseType.CUSTOM) {
		    driverName = customDriverName;
		} else {
			driverName = (String)drivers.get(dbType);
		}
		
        // An unmapped type or a null custom name ends here.
        if (driverName == null) throw new SQLException("No driver found for DB type "+dbType.toString());
        
        try{
            // Loading the class runs its static initialiser, where JDBC drivers register with
            // DriverManager. Only the cause's class and message survive in the thrown
            // SQLException.
            Class.forName(driverName).newInstance();
        }catch (Exception ex){
            String gripe = "Error loading JDBC driver: " + ex.getClass().getName() + " - " + ex.getMessage();   
            throw new SQLException(gripe);
        }
        
    }
    
}
