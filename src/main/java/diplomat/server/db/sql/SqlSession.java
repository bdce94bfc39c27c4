package diplomat.server.db.sql;

import diplomat.common.DatabaseType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Loads the JDBC driver
 * for the specified database type
 * and creates the database connection. 
 */
public class SqlSession{
	private DatabaseType dbType;
	private Connection con;
	
	/**
	 * Constructors for this class - loads
	 * the JDBC driver for the specified database type,
	 * and creates a connection to the server.
	 */
	public SqlSession(DatabaseType type, String url, String user, char[] password) throws SQLException{
		this(type,url,user,password,"");
	}
	
	public SqlSession(DatabaseType type, String url, String user, char[] password, String customDriver) throws SQLException{
		dbType = type;
		con = null;

		//LOAD THE DATABASE DRIVER:
		DriverLoader.loadDriver(dbType, customDriver);
		
		//CREATE CONNECTION:
		con = DriverManager.getConnection(url,user,new String(password));
		// Auto-commit is off, so nothing persists until commit().
		con.setAutoCommit(false);//Turn off auto commit
	}

	/**
	 * Both commit and rollback close the connection, so the session cannot be reused. A failed
	 * commit is thrown and leaves the connection to the caller's rollback; other SQL errors are
	 * only printed.
	 */
	public void commit() throws SQLException{
		con.commit();
		try{
			con.close();
		}catch(SQLException ex){ex.printStackTrace();}

	}
	
	public Connection getConnection(){
		return con;
	}
	
	public void rollback(){
		try{
			con.rollback();
		}catch(SQLException ex){ex.printStackTrace();}
		finally{
			try{
				con.close();
			}catch(SQLException ex){ex.printStackTrace();}
		}

	}
	
}
