/*
 * Keeps server records (configuration settings, job suspension state, PGP/SSH keys, partners, SSL
 * certificates, transactions and users) in an embedded Derby database, with each record type
 * mapped to one of eight tables. Each table holds an id, a type name and an XML body. The
 * constructor must run first: it builds the table definitions, points Derby at a data directory,
 * snapshots the existing table names and creates one TablePersistor per table. initialize then
 * creates missing tables, sets up the single-row version table, optionally imports pre-v50 XML
 * data and writes default records. Every operation opens its own session, commits on success, and
 * on SQLException rolls back and rethrows wrapped in a ServerException.
 */
package diplomat.server.db.keys;

import diplomat.common.AuditDbType;
import diplomat.common.CertificateInfo;
import diplomat.common.DatabaseType;
import diplomat.common.DbSettings;
import diplomat.common.FileCertificateStore;
import diplomat.model.SuspensionState;
import diplomat.common.KeyIdFormatter;
import diplomat.common.KeyReference;
import diplomat.common.ManagedCertificate;
import diplomat.common.Partner;
import diplomat.common.PgpKey;
import diplomat.common.RecordType;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.common.UserRef;
import diplomat.server.ServerPaths;
import diplomat.server.db.diplomat.export.DbSnapshotStore;
import diplomat.server.db.diplomat.export.XmlFileStore;
import diplomat.server.db.diplomat.sql.TablePersistor;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.DbVersionDao;
import diplomat.server.db.sql.QueryResult;
import diplomat.server.db.sql.SqlSession;
import diplomat.server.db.sql.SqlType;
import diplomat.server.db.sql.SqlUtils;
import diplomat.server.db.sql.TableDef;
import diplomat.server.log.Logger;
import diplomat.server.managers.CacheManager;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* 
* Integrated database for keys, partners, users and other server records.
* 
* This implementation is backed by Apache/Derby/Javadb.
*/

public class DerbyDatabase implements TransactionStore {
	
	
	/**
	 * Default ctor. Uses the default data directory.
	 */
	
	public DerbyDatabase() throws ServerException {
		// Delegates to the directory constructor, so the database lives under the server's
		// standard data directory.
		this(ServerPaths.getDataDirectory());
	}
	
	/**
	 * Ctor for databases with non-default root directory.
	 */
	
	public DerbyDatabase(File rootDirectory) throws ServerException {
		// Define the table structures
		
		defineTables();
		
		//Set Derby's Home System property.  This must be done before we instantiate a connection.
		
		File dbRoot = new File(rootDirectory, "derby");
		// openSession uses the relative database name diplomatDb, and Derby resolves that against
		// derby.system.home, so the files end up in rootDirectory/derby/diplomatDb.
		System.setProperty("derby.system.home", dbRoot.getAbsolutePath());
		
		try {
			// This list is read once here and never refreshed. tableExists consults only this
			// snapshot, so tables created later in the same run are not seen by it.
			tableNames = getTableNames();
		} catch (SQLException e) {
			throw new ServerException("Error getting DB table names", e);
		}
		
		// The version table gets its own DAO because it has a different layout from the record
		// tables and no entry in persistors.
		versionPersistor = new DbVersionDao(versionTable, new DbSettings(DatabaseType.JDB));
		// This is keyed by table name. DB_VERSION is not in it, which is why countRows and
		// getTable treat that name specially.
		persistors = new Hashtable();

		// Relies on defineTables having filled tables. There is one persistor for each name in
		// requiredTables, and countRows, getTable, createTable and getPersistorFor all look
		// persistors up by that name.
		Iterator iter = tables.iterator();
		
		while (iter.hasNext()) {
			TableDef nextTable = (TableDef) iter.next();
			TablePersistor persistor = new TablePersistor(nextTable);
			persistors.put(nextTable.getName(), persistor);
		}
		
		
	}	
	
	/* (non-Javadoc)
	 * @see diplomat.server.db.keys.TransactionStore#getDbType()
	 */
	@Override
	public AuditDbType getDbType() {
		throw new UnsupportedOperationException("Operation not supported: getDbType");
	}
	
	@Override
	public String getVersion() {
		// Returns the cached field, which is set by initVersion or setVersion. It stays null until
		// initialize or setVersion has run.
		return version;
	}

	/* (non-Javadoc)
	 * @see diplomat.server.db.keys.TransactionStore#initialize(diplomat.common.DbSettings)
	 */
	@Override
	public void initialize(DbSettings settings) throws ServerException {
		// All setup work happens in initializeDatabase. Call this once after construction and
		// before any record operations.
		initializeDatabase();
	}
	
	@Override
	public void setVersion(String version) throws ServerException {
		// The field is assigned before the write, so getVersion returns the new value even if
		// writeVersion then throws.
		this.version = version;
		
		try {
			writeVersion();
		} catch (SQLException e) {
			throw new ServerException("Error writing DB version", e);
		}
	}	
	
	@Override
	public void shutdown() {
		String url;
		
		// shutdown=true stops only the diplomatDb database. Derby reports a successful shutdown by
		// throwing an SQLException, which is why the catch below only logs it.
		url = "jdbc:derby:diplomatDb;shutdown=true";
		try {
			DriverManager.getConnection(url);
		} catch (SQLException e) {
			// Expected
			Logger.info("Expected exception during Diplomat DB shutdown: " + e.getMessage());
		}
		
		
	}	
	
	@Override
	public void writeBackup(BackupData data, File outputFile) throws ServerException {
		DbSnapshotStore store = new DbSnapshotStore();
		
		try {
			// Snapshot writing is delegated entirely to DbSnapshotStore; only its IOException is
			// converted to a ServerException.
			store.saveSnapshot(data, outputFile);
		} catch (IOException e) {
			throw new ServerException("Error writing DB Snapshot", e);
		}
		
		
	}
	
	@Override
	public BackupData readBackup(File inputFile) throws ServerException {
		DbSnapshotStore store = new DbSnapshotStore();
		// Any exception from restoreSnapshot propagates to the caller unchanged.
		return store.restoreSnapshot(inputFile);
	}
	
	
	@Override
	@SneakyThrows
	public void delete(CertificateInfo record) {
		
		// A job is a record (row) for this DB.
		// Create... = insert row
		// Remove... = mark first (if necessary) and then delete row
		// Update... = select first (if necessary) and then replace row
		
		CertificateInfo storedRecord = markPrivateKey(record);
		
		// Resolves the record type to a table name through tableNamesByType and then to that
		// table's persistor.
		TablePersistor persistor = getPersistor(storedRecord);
		
		// A record type with no table mapping is silently ignored here, as it is in insert and
		// update.
		if (persistor != null) {
			SqlSession session = null;
			
			try {
				session = openSession();
				// Rows are matched on DBID using the marked id. For example, a private key with id
				// 1A2B deletes the row stored as *1A2B, and its public counterpart with id 1A2B is
				// left in place.
				persistor.deleteByField(session.getConnection(), "DBID", storedRecord.getId());
				session.commit();
			} catch (SQLException e) {
				// session stays null when openSession itself failed, so there is nothing to roll
				// back.
				if (session != null) {
					session.rollback();
				}
				throw new ServerException("Diplomat SQL Db error in delete", e);
			}
		}
	}

	
	@Override
	@SneakyThrows
	public void insert(CertificateInfo record) {
		
		CertificateInfo storedRecord = markPrivateKey(record);
		
		TablePersistor persistor = getPersistor(storedRecord);
		
		if (persistor != null) {
			SqlSession session = null;
			
			try {
			    session = openSession();
			    Connection connection = session.getConnection();
                // Special processing for user IDs - need to assign if not yet assigned
                
                if (storedRecord.isUser() && !((UserRef)storedRecord).isIdAssigned()) {
                    // The next id comes from the highest stored id on this same connection, so the
                    // id lookup and the insert commit or roll back together. When markPrivateKey
                    // returned the record itself, the caller's UserRef keeps the assigned id.
                    assignUserId((UserRef) storedRecord, persistor, connection);
                }
			    
			    // A duplicate DBID violates the primary key, and the resulting SQLException rolls
			    // back the whole insert, including any id assignment.
			    persistor.insert(connection, storedRecord);
				session.commit();
			} catch (SQLException e) {
				if (session != null) {
					session.rollback();
				}
				throw new ServerException("Diplomat SQL Db error in insert", e);
			}
		}
	}

	
	@Override
	@SneakyThrows
	public void update(CertificateInfo record) {
		
		TablePersistor persistor = getPersistor(record);
		
		if (persistor != null) {
			SqlSession session = null;
			
			try {
				session = openSession();
				// The record goes to persistor.update exactly as the caller passed it.
				persistor.update(session.getConnection(), record);
				session.commit();
			} catch (SQLException e) {
				if (session != null) {
					session.rollback();
				}
				throw new ServerException("Diplomat SQL Db error in update", e);
			}
		}
	}

	/**
	 * Returns one String array per column: name, type name, size as text, and the IS_NULLABLE
	 * flag. tableName is used as a JDBC name pattern, so it must match the stored case, as with
	 * the uppercase names in requiredTables.
	 */
	public List getTableColumns (String tableName) throws SQLException{
		SqlSession session = openSession();
		Connection connection = session.getConnection();
		List result = new ArrayList();
		String[] columns = null;
		
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			// Null catalog and schema mean no filtering on them, and the "%" pattern selects every
			// column.
			ResultSet rs = metaData.getColumns(null, null, tableName, "%");
			while (rs.next()) {
				columns = new String[] { rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), Integer.toString(rs.getInt("COLUMN_SIZE")), rs.getString("IS_NULLABLE") };
				result.add(columns);
			}
			rs.close();
			session.commit();
		} catch (SQLException e) {
			session.rollback();
			throw (SQLException)e.fillInStackTrace();
		}

		return result;
	}

	public int countRows(String tableName) throws ServerException {
		int rowCount = 0;

		// writeVersion always deletes before inserting, so the version table holds exactly one row
		// once it has been written.
		if (tableName.equals("DB_VERSION")) {
			return 1;
		}
		
		TablePersistor persistor = (TablePersistor)persistors.get(tableName);
		
		if (persistor == null) {
			// Only the eight names in requiredTables have persistors; any other name ends up here.
			throw new ServerException("Persistor not found for " + tableName);
    	}

		SqlSession session = null;
		try {
			session = openSession();
			rowCount = persistor.count(session.getConnection());
			session.commit();
		} catch(SQLException e) {
			if (session != null) {
				session.rollback();
			}
			throw new ServerException("Job History SQL Error: ", e);
		}
		return rowCount;
	}

	public QueryResult getTable(String tableName) throws ServerException {
		QueryResult result = null;
		AbstractTableDao persistor;

		if (tableName.equals("DB_VERSION")) {
			// DB_VERSION is read through the version DAO, which shares selectAll with the record
			// persistors through AbstractTableDao.
			persistor = versionPersistor;
		} else {
			persistor = (AbstractTableDao)persistors.get(tableName);
		}
		
		if (persistor == null) {
			throw new ServerException("Persistor not found for " + tableName);
    	}

		SqlSession session = null;
		try {
			session = openSession();
			result = persistor.selectAll(session.getConnection());
			session.commit();
		} catch(SQLException e) {
			if (session != null) {
				session.rollback();
			}
			throw new ServerException("Job History SQL Error: ", e);
		}
		return result;

	}

	// Table defs
	
	public List getTableNames() throws SQLException {
		SqlSession session = openSession();
		Connection connection = session.getConnection();
		
		try {
			// The returned names are compared case-insensitively by tableExists once they are
			// stored in tableNames.
			List result = SqlUtils.listTableNames(connection);
			session.commit();
			return result;
		}
		catch (SQLException e) {
			session.rollback();
			throw e;
		}
	}	
	
	public void initVersion() throws SQLException {
		// Uses the construction-time snapshot, so on a new database this takes the else branch.
		if (tableExists("DB_VERSION")) {
			readVersion();
		} else {
			createVersionTable();
			// A freshly created version table is seeded with this fixed string until setVersion
			// replaces it.
			version = "Trial 6.0";
			writeVersion();
		}
	}
	
	// CRUD functions for non-transactional tables
	
	// Server Config Settings
	
	/* (non-Javadoc)
	 * @see diplomat.server.db.keys.TransactionStore#getServerConfig()
	 */
	@Override
	public FileCertificateStore getServerConfig() {
		// The list is null only when CONFIG_SETTINGS has no persistor. Only the first row is used;
		// initializeDatabase writes one default row when none exists.
		List list = getAll(RecordType.CONFIG_SETTINGS);
		FileCertificateStore result = null;
		
		if (list != null && list.size() >= 1) {
			result = (FileCertificateStore) list.get(0);
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see diplomat.server.db.keys.TransactionStore#setServerConfig(diplomat.common.FileCertificateStore)
	 */
	@Override
	public void setServerConfig(FileCertificateStore store) {
		// update changes an existing row, so this depends on the default row inserted by
		// initializeDatabase.
		update(store);
	}

	// Authorization (Job Suspension records)
	
	/* (non-Javadoc)
	 * @see diplomat.server.db.keys.TransactionStore#loadSuspensionState()
	 */
	@Override
	public SuspensionState loadSuspensionState() {
		// Only the first JOB_SUSPENSIONS row is used; null means no row has been written yet.
		List list = getAll(RecordType.JOB_SUSPENSION);
		SuspensionState result = null;
		
		if (list != null && list.size() >= 1) {
			result = (SuspensionState) list.get(0);
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see diplomat.server.db.keys.TransactionStore#storeSuspensionState(diplomat.model.SuspensionState)
	 */
	@Override
	public void storeSuspensionState(SuspensionState suspension) {
		// Like setServerConfig, this relies on the default row that initializeDatabase inserts.
		update(suspension);
	}
	
	// Public keys
	
	@Override
	public void deleteAllPgpKeys() {
		// PUBLIC_KEY maps to the KEYS table, which KEY_PAIR also maps to, so this calls deleteAll
		// on the whole KEYS table.
		deleteAllOf(RecordType.PUBLIC_KEY);
	}

	
	@Override
	public List getPgpKeys() {
		// Reads every row through the KEYS persistor's findAll, whatever record type each row was
		// stored as.
		List records = getAll(RecordType.PUBLIC_KEY);
		List result = new ArrayList();

		Iterator iter = records.iterator();

		while (iter.hasNext()) {
			CertificateInfo nextInfo = (CertificateInfo) iter.next();
			// Private keys are stored with a '*' prefix on their id
			nextInfo = unmarkPrivateKey(nextInfo);

			// Each entry must be a PgpKey, or this cast throws ClassCastException. Private keys
			// arrive here as copies whose id no longer has the prefix.
			PgpKey nextKey = (PgpKey) nextInfo;
			result.add(nextKey);
		}

		return result;
	}


	// Internal partners
	
	@Override
	public void deleteAllPartners() {
		// PARTNERS is also the table for EXTERNAL_PARTNER, so this clears both partner kinds.
		deleteAllOf(RecordType.INTERNAL_PARTNER);
	}

	
	@Override
	public List getPartners() {
		// Every PARTNERS row is cast to Partner, whichever partner type it was stored as.
		List records = getAll(RecordType.INTERNAL_PARTNER);
		List result = new ArrayList();

		Iterator iter = records.iterator();

		while (iter.hasNext()) {
			CertificateInfo next = (CertificateInfo) iter.next();
			Partner partner = (Partner)next;
			result.add(partner);
		}

		return result;
	}

	
	// SSH keys
		
	@Override
	public void deleteAllSshKeys() {
		// SSH_KEYS is used only by SSH_KEY, so only SSH key rows are affected.
		deleteAllOf(RecordType.SSH_KEY);
	}

	
	@Override
	public List getSshKeys() {
		List records = getAll(RecordType.SSH_KEY);
		List result = new ArrayList();

		Iterator iter = records.iterator();

		while (iter.hasNext()) {
			CertificateInfo nextInfo = (CertificateInfo) iter.next();
			// Private keys are stored with a '*' prefix on their id
			nextInfo = unmarkPrivateKey(nextInfo);

			// The prefix is already removed here, so callers see the same id whether or not the
			// key is private.
			SshKey nextKey = (SshKey) nextInfo;
			result.add(nextKey);
		}

		return result;
	}	
	
	// SSL certificates
	
	@Override
	public void deleteAllCertificates() {
		// SSL_CERTS is used only by SSL_CERTIFICATE.
		deleteAllOf(RecordType.SSL_CERTIFICATE);
	}

	
	@Override
	public List getCertificates() {
		List records = getAll(RecordType.SSL_CERTIFICATE);
		List result = new ArrayList();

		Iterator iter = records.iterator();

		while (iter.hasNext()) {
			CertificateInfo next = (CertificateInfo) iter.next();
			ManagedCertificate cert = (ManagedCertificate)next;
			result.add(cert);
		}

		return result;
	}
	
	// Inbound transactions
	
	@Override
	public void deleteAllTransactions() {
		// TRANSACTIONS also holds OUTBOUND_TRANSACTION records, so this empties the whole table.
		deleteAllOf(RecordType.INBOUND_TRANSACTION);
	}
	
	@Override
	public List getTransactionRecords() {
		List records = getAll(RecordType.INBOUND_TRANSACTION);
		List result = new ArrayList();

		Iterator iter = records.iterator();

		while (iter.hasNext()) {
			CertificateInfo next = (CertificateInfo) iter.next();
			// Every TRANSACTIONS row, inbound or outbound, must be a KeyReference, or the cast
			// fails.
			KeyReference key = (KeyReference)next;
			result.add(key);
		}

		return result;
	}

	// Users

	@Override
	public List getUserRecords() {
		
		List records = getAll(RecordType.USER);
		List result = new ArrayList();

		Iterator iter = records.iterator();

		while (iter.hasNext()) {
			CertificateInfo nextInfo = (CertificateInfo) iter.next();
			// User ids are the numeric values that assignUserId produced when the user was
			// inserted or imported.
			UserRef nextUser = (UserRef) nextInfo;
			result.add(nextUser);
		}

		return result;
	}
	
	

	// **** PRIVATE IMPLEMENTATION SECTION ****

	// This whole section is management of the tables of the database,
	// Structures for migrating between XML and SQL for data & schema

	// ** SQL Table setup section **
	
	// Routines for creating, initializing SQL tables, using mappings between 
	// enums and the underlying java structures

	// Version table fields
	
	private String version;
	/**
	 * Holds only DBID and VERSION, with no primary key, unlike the record tables.
	 */
	private TableDef versionTable;
	private DbVersionDao versionPersistor;

	// All other table fields

	private List tables;
	/**
	 * Construction-time list of table names; see tableExists.
	 */
	private List tableNames;
	/**
	 * Maps a table name to its TablePersistor. DB_VERSION is handled separately through
	 * versionPersistor.
	 */
	private Map persistors;

	private void defineTables() {

		// Version table is separate from the record tables
		
		versionTable = new TableDef("DB_VERSION");
		// DBID is populated by DbVersionDao; this class only ever writes the VERSION value.
		versionTable.addColumn(new ColumnDef("DBID", SqlType.VARCHAR, 128, false, false));
		versionTable.addColumn(new ColumnDef("VERSION", SqlType.VARCHAR, 32, false, false));

		tables = new ArrayList();
		
		for (int i = 0; i < requiredTables.length; i++) {
			TableDef nextTable = new TableDef(requiredTables[i]);
			
			nextTable.addColumn(new ColumnDef("DBID", SqlType.VARCHAR, 128, false, false));
			nextTable.addColumn(new ColumnDef("DBTYPE", SqlType.VARCHAR, 32, false, false));
			// Each record is stored as XML in a CLOB of up to 64 * 1024 * 1024 = 67,108,864
			// characters.
			nextTable.addColumn(new ColumnDef("DBXML", SqlType.CLOB, 64 * 1024 * 1024, false, false));
			
			// DBID is the primary key. Because of the '*' prefix, a public key and a private key
			// with the same base id can coexist as two rows.
			nextTable.setPrimaryKey("DBID");
			tables.add(nextTable);
		}
	}
	
	/**
	 * Password used for the diplomat user in every session that openSession creates.
	 */
	static final char[] dbPassword = "DB_PASSWORD_PLACEHOLDER".toCharArray();
	
	private void createTable(TableDef table) throws SQLException {
		// Only tables listed in requiredTables have a persistor; any other TableDef fails here
		// before a session is opened.
		TablePersistor persistor = (TablePersistor)persistors.get(table.getName());
		
		if (persistor == null) {
			throw new SQLException("Persistor not found for table " + table.getName());
		}
		
		SqlSession session = openSession();
		Connection conn = session.getConnection();
		
		try {
			persistor.createTable(conn);
			session.commit();
		} catch (SQLException e) {
			session.rollback();
			throw e;
		}
		
	}

	/**
	 * Creates only the tables missing from the construction-time snapshot, in requiredTables
	 * order. Returns the names it created, which is empty when all tables already exist.
	 */
	private List createTables() throws SQLException {
		List result = new ArrayList();
		TableDef nextTable;
		
		Iterator iter = tables.iterator();
		
		while (iter.hasNext()) {
			nextTable = (TableDef) iter.next();
			String tableName = nextTable.getName();
			if (!tableExists(tableName)) {
				createTable(nextTable);
				result.add(tableName);
			}
		}
		
		// Joins the created names with commas for a single log line, for example "KEYS, USERS".
		if (result.size() > 0) {
			iter = result.iterator();
			String nextName;
			StringBuffer tableList = new StringBuffer();
			
			while (iter.hasNext()) {
				nextName = (String) iter.next();
				if (tableList.length() > 0) {
					tableList.append(", ");
				}
				tableList.append(nextName);
			}
			
			Logger.info("Created table(s) " + tableList.toString() + "\n in Diplomat DB");
		} else {
			Logger.info("All required tables already exist \n in Diplomat DB");
		}
		
		return result;
	}
	
	private SqlSession openSession() throws SQLException {
		// create=true makes Derby create the database on the first connection if it does not exist
		// yet, so even the constructor's getTableNames works on a fresh directory.
		String url = "jdbc:derby:diplomatDb;create=true";
		
		// Each call builds a new SqlSession, so every operation runs in its own transaction.
		return new SqlSession(DatabaseType.JDB, url, "diplomat", dbPassword);
	}
	
	/**
	 * Create the "DB_VERSION" table
	 * @throws SQLException
	 */
	private void createVersionTable() throws SQLException {
		SqlSession session = openSession();
		Connection conn = session.getConnection();
		
		try {
			versionPersistor.createTable(conn);
			session.commit();
			Logger.info("Created table DB_VERSION in Diplomat DB");
		} catch (SQLException e) {
			session.rollback();
			throw e;
		}
		
	}

	// Table utilities
	
	@SneakyThrows
	private void deleteAllOf(RecordType type) {
		// Deletes every record in the table that stores the given type

		TablePersistor persistor = getPersistorFor(type);
		// A record type with no table mapping does nothing here, and no exception is raised.
		if (persistor != null) {
			SqlSession session = null;

			try {
				session = openSession();
				persistor.deleteAll(session.getConnection());
				session.commit();
			} catch (SQLException e) {
				if (session != null) {
					session.rollback();
				}
				throw new ServerException("Diplomat SQL Db error in deleteAll " + type.toString(), e);
			}
		}
	}
	
	/**
	 * Case-insensitive linear search of the snapshot that stops at the first match. For example,
	 * "users" matches a stored "USERS".
	 */
	private boolean tableExists(String tableName) {
		boolean result = false;
		
		Iterator iter = tableNames.iterator();
		
		while (iter.hasNext() && !result) {
			String nextName = (String) iter.next();
			result = tableName.equalsIgnoreCase(nextName);
		}
		
		return result;
	}
	
	@SneakyThrows
	private List getAll(RecordType type) {
		// Stays null only when the type has no persistor. The get... methods above iterate the
		// result without a null check.
		List list = null;
        
		TablePersistor persistor = getPersistorFor(type);
		if (persistor != null) {
			SqlSession session = null;

			try {
				session = openSession();
				list = persistor.findAll(session.getConnection());
				session.commit();
			} catch (SQLException e) {
				if (session != null) {
					session.rollback();
				}
				throw new ServerException("Diplomat SQL Db error in getAll " + type.toString(), e);
			}
		}
		
		return list;
	}
	
	/**
	 * Maps each table name to the single record type used to pick its pre-v50 XML store. The
	 * shared tables use one type each: KEYS uses KEY_PAIR and PARTNERS uses EXTERNAL_PARTNER.
	 */
	static final Map tableTypes = new Hashtable();
	
	static {
		tableTypes.put("CONFIG_SETTINGS", RecordType.CONFIG_SETTINGS);
		tableTypes.put("JOB_SUSPENSIONS", RecordType.JOB_SUSPENSION);
		tableTypes.put("KEYS", RecordType.KEY_PAIR);
		tableTypes.put("PARTNERS", RecordType.EXTERNAL_PARTNER);
		tableTypes.put("SSH_KEYS", RecordType.SSH_KEY);
		tableTypes.put("SSL_CERTS", RecordType.SSL_CERTIFICATE);
		tableTypes.put("TRANSACTIONS", RecordType.INBOUND_TRANSACTION);
		tableTypes.put("USERS", RecordType.USER);
	};

	/**
	 * This order is the order in which tables are defined, created and imported from pre-v50 data.
	 */
	static final String[] requiredTables = { "CONFIG_SETTINGS", "JOB_SUSPENSIONS", "KEYS", "PARTNERS", "SSH_KEYS", "SSL_CERTS", "TRANSACTIONS", "USERS" };
	
	/**
	 * Maps eleven record types onto the eight tables. KEYS, PARTNERS and TRANSACTIONS each serve
	 * two types.
	 */
	static final Map tableNamesByType;
	
	static {
		tableNamesByType = new Hashtable();
		
		tableNamesByType.put(RecordType.CONFIG_SETTINGS, "CONFIG_SETTINGS");
		tableNamesByType.put(RecordType.EXTERNAL_PARTNER, "PARTNERS");
		tableNamesByType.put(RecordType.INBOUND_TRANSACTION, "TRANSACTIONS");
		tableNamesByType.put(RecordType.INTERNAL_PARTNER, "PARTNERS");
		tableNamesByType.put(RecordType.JOB_SUSPENSION, "JOB_SUSPENSIONS");
		tableNamesByType.put(RecordType.KEY_PAIR, "KEYS");
		tableNamesByType.put(RecordType.OUTBOUND_TRANSACTION, "TRANSACTIONS");
		tableNamesByType.put(RecordType.PUBLIC_KEY, "KEYS");
		tableNamesByType.put(RecordType.SSH_KEY, "SSH_KEYS");
		tableNamesByType.put(RecordType.SSL_CERTIFICATE, "SSL_CERTS");
		tableNamesByType.put(RecordType.USER, "USERS");
	};
	
	TablePersistor getPersistor(CertificateInfo record) {
		RecordType type = record.getRecordType();

		return getPersistorFor(type);
	}
	
	/**
	 * Returns null for a type with no entry in tableNamesByType. Callers treat null as "nothing to
	 * do" instead of an error.
	 */
	TablePersistor getPersistorFor(RecordType type) {
		TablePersistor result = null;
		String tableName;
		
		tableName = (String) tableNamesByType.get(type);
		
		if (tableName != null) {
			result = (TablePersistor) persistors.get(tableName);
		}
		
		return result;
	}
	
	private void initializeDatabase() throws ServerException {
		// Purpose of this method is to create the database tables
		// and populate them from the XML files if necessary
		
		boolean copyFromXml = ServerPaths.hasPreV50Data();
		
		// The three branches differ only in the log message; the steps below run the same way in
		// every case.
		if (copyFromXml) {
			Logger.info("Initializing DB from existing pre-v50");
		} else if (tableExists("DB_VERSION")) {
			Logger.info("Initializing DB from existing v50");
		} else {
			Logger.info("Initializing DB from scratch");
		}
		
		try {
			// The version is set up first, then the record tables, then any import, and finally
			// the default records.
			initVersion();
		} catch (SQLException e) {
			throw new ServerException("Error initializing SQL DB version", e);
		}
		
		try {
			createTables();
		} catch (SQLException e) {
			throw new ServerException("Error creating SQL tables", e);
		}
		
		if (copyFromXml) {
			// Copy every required table from the pre-v50 XML files

			File dataDir = ServerPaths.getPreV50Directory();
			
			// Each table is imported in its own transaction, so a failure leaves earlier tables
			// committed and stops the remaining imports.
			for (int i = 0; i < requiredTables.length; i++) {
				String nextName = requiredTables[i];
				// The record type chosen by tableTypes decides which XML store createStore opens
				// for this table.
				RecordType nextType = (RecordType)tableTypes.get(nextName);
				XmlFileStore nextStore = XmlFileStore.createStore(nextType, dataDir);
				copyPreV50Table(nextStore, nextName);
			}
		}
		
		// Runs after any import, so an imported configuration row prevents this default from being
		// written.
		if (getServerConfig() == null) {
			CacheManager cache = CacheManager.getInstance();
			FileCertificateStore store;
			// The cache directory is set both through the constructor and through
			// setCacheDirectory.
			store = new FileCertificateStore(cache.getCacheDirectory());
			store.setCacheDirectory(cache.getCacheDirectory());
			// insert writes the record. A FileCertificateStore is not a user, so no id is
			// assigned.
			insert(store);
			
			Logger.info("Default configuration settings record written to db.");
		}
		
		// Same pattern as the configuration record: a default is written only when no suspension
		// row exists yet.
		if (loadSuspensionState() == null) {
			SuspensionState suspension = new SuspensionState();
			insert(suspension);
			 
			Logger.info("Default job suspension record written to db.");
		}
	}

	private void copyPreV50Table(XmlFileStore store, String tableName) throws ServerException {
		// All entries of one table are inserted on a single connection and committed together at
		// the end.
		List entries = store.listEntries();
		TablePersistor persistor = (TablePersistor) persistors.get(tableName);
		SqlSession session = null;
		try {
			session = openSession();
			Connection connection = session.getConnection();
			CertificateInfo nextEntry, storedEntry;
			Iterator iter = entries.iterator();

			while (iter.hasNext()) {
				nextEntry = (CertificateInfo) iter.next();
				// Private keys get the same "*" prefix as records inserted through insert.
				storedEntry = markPrivateKey(nextEntry);
				// Unlike insert, import reassigns every user's id. Each queryMaxId sees this
				// transaction's earlier inserts, so ids run on consecutively from the current
				// maximum.
				if (storedEntry.isUser()) {
					assignUserId((UserRef)storedEntry, persistor, connection);
				}
				persistor.insert(connection, storedEntry);
			}

			session.commit();
			// Logs the number of entries read from the XML store, which equals the number of rows
			// inserted when the commit succeeds.
			Logger.info(Integer.toString(entries.size()) + " " + tableName + " copied from pre-v50 DB");
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			throw new ServerException("Error copying pre-v50 " + tableName, e);
		}
		
	}	
		
	/**
	 * Reverses markPrivateKey. A PgpKey, SecretKey or SshKey whose id starts with '*' is copied
	 * and the copy's id loses its first character, for example *1A2B becomes 1A2B. Any other
	 * record is returned as the same object.
	 */
	private CertificateInfo unmarkPrivateKey(CertificateInfo record) {
		CertificateInfo result = null;
		
		String id = record.getId();
		
		// indexOf returns 0 only when the id starts with '*'; an empty id gives -1 and is left
		// alone.
		if (id.indexOf('*') == 0) {
			if (record.isPgpKey()) {
				result = new PgpKey((PgpKey)record);
			}
			else if (record.isSecretKey()) {
				result = new SecretKey((SecretKey)record);
			}
			else if (record.isSshKey()) {
				result = new SshKey((SshKey)record);
			}
		}
		
		if (result != null) {
			result.setId(record.getId().substring(1));
		} else {
			result = record;
		}
		
		
		return result;
	}

	/**
	 * Only private PgpKey, SecretKey or SshKey records are copied and prefixed; every other
	 * record, public keys included, is returned as the same object.
	 */
	private CertificateInfo markPrivateKey(CertificateInfo record) {
		CertificateInfo result = null;
		
		if (record.isPgpKey()) {
			PgpKey pgpKey = (PgpKey) record;
			if (pgpKey.isPrivate()) {
				result = new PgpKey(pgpKey);
			}
		}
		else if (record.isSecretKey()) {
			SecretKey secretKey = (SecretKey) record;
			if (secretKey.isPrivate()) {
				result = new SecretKey(secretKey);
			}
		}
		else if (record.isSshKey()) {
			SshKey sshKey = (SshKey) record;
			if (sshKey.isPrivate()) {
				result = new SshKey(sshKey);
			}
		}
			
		if (result != null) {
			// For example, a private key with id 1A2B is stored as *1A2B, while the caller's
			// object keeps its own id.
			result.setId("*" + record.getId());
		} else {
			result = record;
		}
		
		return result;
	}

	/**
	 * Produces the next numeric user id as one more than the highest DBID in USERS.
	 */
	private void assignUserId(UserRef user, TablePersistor persistor, Connection conn) throws SQLException {
	    int maxValue = 0;
		String maxId = persistor.queryMaxId(conn);
		
		// A null or blank maximum, as in an empty table, leaves maxValue at 0, so the first user
		// gets 1.
		if (maxId != null && maxId.trim().length() > 0) {
		    try {
		        maxValue = Integer.parseInt(maxId.trim());
		    } catch (NumberFormatException e) {
		        // A non-numeric stored id stops the assignment, and the caller rolls back its
		        // whole transaction.
		        throw new SQLException("Illegal user ID value encountered: " + maxId);
		    }
		}

		// For example, a stored maximum of 0041 parses to 41, so 42 is passed to
		// KeyIdFormatter.format with width 4.
		user.setId(KeyIdFormatter.format(maxValue + 1, 4, false, true));
	}
	
	// Private impl. for version table
	
	/**
	 * Read the current version of the database.
	 * @throws SQLException - trapped by caller
	 */
	private void readVersion() throws SQLException {
		
		SqlSession session = openSession();
		Connection conn = session.getConnection();
		
		try {
			// Called only when DB_VERSION is already in the table snapshot; the DAO reads the
			// stored value.
			version = versionPersistor.getVersion(conn);
			session.commit();
		} catch (SQLException e) {
			session.rollback();
			throw e;
		}

	}

	/**
	 * Write the current version of the data in the Database
	 * @throws SQLException
	 */
	private void writeVersion() throws SQLException {
		
		SqlSession session = openSession();
		Connection conn = session.getConnection();
		
		try {
			// Deleting and inserting in one transaction keeps exactly one version row. A failure
			// rolls back both steps and keeps the old row.
			versionPersistor.deleteAll(conn);
			versionPersistor.insertVersion(conn, version);
			session.commit();
		} catch (SQLException e) {
			session.rollback();
			throw e;
		}
		
	}
}
