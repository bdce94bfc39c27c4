/*
 * Stores job transfer history in an embedded Derby database named jobHistory. It keeps separate
 * tables for in-process jobs, completed jobs, their file transfer rows, and the latest completed
 * job per transaction ID. The constructor only builds table persistors from an XML definition;
 * initialize must run next to check the Derby home directory, read or create the version table,
 * create missing tables and, when the most-recent table was just created, fill it from completed
 * history. A job row and its file rows share one sequence key, assigned on insert under a lock
 * held by all instances, and that key follows the job into the completed and most-recent tables
 * when saveTransaction finishes it. Each public operation opens its own session, commits once at
 * the end and rolls back on SQLException, so its multi-table changes land together or not at all.
 */
package diplomat.server.db.jobHistory.derby;

import diplomat.common.AuditDbType;
import diplomat.common.DbSettings;
import diplomat.common.DatabaseType;
import diplomat.common.FileHistoryRecord;
import diplomat.common.JobHistoryRecord;
import diplomat.common.KeyIdFormatter;
import diplomat.common.ServerException;
import diplomat.server.IoUtil;
import diplomat.server.ServerPaths;
import diplomat.server.db.jobHistory.JobHistoryDb;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.DbVersionDao;
import diplomat.server.db.sql.DefinitionParser;
import diplomat.server.db.sql.FieldTruncation;
import diplomat.server.db.sql.QueryResult;
import diplomat.server.db.sql.SqlSession;
import diplomat.server.db.sql.SqlType;
import diplomat.server.db.sql.SqlUtils;
import diplomat.server.db.sql.TableDef;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Concrete implementation of job history DB, using
 *  the Apache Derby package.   DB files are
 *  contained in a "jobHistory" directory under the
 *  Derby home directory.
 */
public class DerbyJobHistoryDb extends JobHistoryDb {
    
    /**
     * Defaults to a writable instance that also logs truncations and SQL errors.
     */
    public DerbyJobHistoryDb() throws ServerException {
        this(false, true);
    }
    
    /**
     * Builds only in-memory table definitions and persistors; no connection is opened until
     * initialize, so database errors surface there rather than here.
     */
    public DerbyJobHistoryDb(boolean readOnly, boolean verbose) throws ServerException {
        this.readOnly = readOnly;
        this.verbose = verbose;
        
        // get database settings
        DbSettings dbSettings = new DbSettings(DatabaseType.JDB);
        
        // initialize DB version table
        dbVersionTable = new TableDef("DB_VERSION");
        dbVersionTable.addColumn(new ColumnDef("DBID", SqlType.VARCHAR, 128, false, false));
        dbVersionTable.addColumn(new ColumnDef("VERSION", SqlType.VARCHAR, 32, false, false));
        // DB_VERSION is defined in code rather than in the XML, so it is kept out of the
        // persistors map and is reached through a special case in getPersistor.
        dbVersionPersistor = new DbVersionDao(dbVersionTable, dbSettings);
        
        // persistors defined via metadata
        DefinitionParser def = new DefinitionParser("diplomat/server/db/jobHistory/sql/sqlDbDefinition.xml");
        // Each table named in the XML must be one of the five names below; any other name aborts
        // construction with a ServerException.
        tableDefinitions = def.parse();
        TableDef table;
        // Maps each table name to its DAO; createTable and getPersistor look tables up here, while
        // the typed fields hold the same objects for direct use.
        persistors = new Hashtable();
        for (Iterator iter = tableDefinitions.iterator(); iter.hasNext();) {
            table = (TableDef) iter.next();
            if (table.getName().equals("JOB_HISTORY_COMPLETED")) {
                jobHistoryCompleted = new TransactionTable(table, dbSettings);
                persistors.put("JOB_HISTORY_COMPLETED", jobHistoryCompleted);
            } else if (table.getName().equals("FILE_HISTORY_COMPLETED")) {
                fileHistoryCompleted = new FileHistoryTable(table, dbSettings);
                persistors.put("FILE_HISTORY_COMPLETED", fileHistoryCompleted);
            } else if (table.getName().equals("JOB_HISTORY_IN_PROCESS")) {
                jobHistoryInProcess = new TransactionTable(table, dbSettings);
                persistors.put("JOB_HISTORY_IN_PROCESS", jobHistoryInProcess);
            } else if (table.getName().equals("FILE_HISTORY_IN_PROCESS")) {
                fileHistoryInProcess = new FileHistoryTable(table, dbSettings);
                persistors.put("FILE_HISTORY_IN_PROCESS", fileHistoryInProcess);
            } else if (table.getName().equals("JOB_HISTORY_MOST_RECENT_COMPLETED")) {
                jobHistoryMostRecent = new TransactionTable(table, dbSettings);
                persistors.put("JOB_HISTORY_MOST_RECENT_COMPLETED", jobHistoryMostRecent);
            } else {
                throw new ServerException("Unknown table: " + table.getName());
            }
        }
        // Becomes true only if createMissingTables has to create the most-recent table, which
        // makes initialize back-fill it.
        mostRecentNeedsPopulate = false;                
        
    }
        
    @Override
    public AuditDbType getDbType() {
        // Callers must not rely on a database type from this class, because this method always
        // throws.
        throw new UnsupportedOperationException("Operation not supported: getDbType");
    }
    
    @Override
    public String getVersion() {
        // Null until initialize has read or created the version row; after that it mirrors the
        // stored value, and setVersion keeps it in step.
        return dbVersion;
    }
    
    // initialize this object for use.  This method should be called after instantiation
    // and before any calls to other methods of this object.
    @Override
    public synchronized void initialize(DbSettings dbSettings) throws ServerException {
        // Runs before population because it creates the tables and is where
        // mostRecentNeedsPopulate gets decided.
        verifyDerbyHome();
        if (mostRecentNeedsPopulate) {
            populateMostRecent();
        }
    }
    
    @Override
    public synchronized void setVersion(String version) throws ServerException {
        checkWritable("setVersion");
        try {
            // The cached value changes only after the write commits, so a failed write leaves
            // getVersion reporting the stored version.
            writeVersion(version);
            dbVersion = version;
        } catch (SQLException e) {
            throw new ServerException("Error updating job history DB version", e);
        }
    }
    
    // shutdown the DB in an orderly manner
    @Override
    public void shutdown() {
        // Derby reports a shutdown by URL through an SQLException even when it succeeds, which is
        // why the exception is only logged at debug level.
        String connectionUrl = "jdbc:derby:jobHistory;shutdown=true";
        try {
            DriverManager.getConnection(connectionUrl);
        } catch (SQLException e) {
            Logger.debug("Expected exception during Job History DB shutdown: " + e.getMessage());
        }        
    }    
    
    @Override
    public synchronized void deleteTransaction(String transactionId) throws ServerException {
        checkWritable("deleteTransaction");
        SqlSession session = null;
        try {
            // All three table groups are cleared in one session, so an error in any of them rolls
            // back the whole deletion.
            session = openConnection();
            Connection conn = session.getConnection();
            
            // delete completed transactions and file transfers
            List records = jobHistoryCompleted.findByTransactionId(conn, transactionId);
            JobHistoryRecord record;
            for (Iterator iter=records.iterator(); iter.hasNext();) {
                record = (JobHistoryRecord) iter.next();
                // File rows go before the job row with the same sequence; the most-recent table
                // has no file table, so its loop below deletes job rows only.
                fileHistoryCompleted.deleteBySequence(conn, record.getSequence());
                jobHistoryCompleted.deleteBySequence(conn, record.getSequence());            
            }
            
            // delete in process transactions
            List inProcessRecords = jobHistoryInProcess.findByTransactionId(conn, transactionId);
            for (Iterator iter=inProcessRecords.iterator(); iter.hasNext();) {
                record = (JobHistoryRecord) iter.next();
                fileHistoryInProcess.deleteBySequence(conn, record.getSequence());
                jobHistoryInProcess.deleteBySequence(conn, record.getSequence());            
            }
                              
            // delete most recent completed records
            List mostRecentRecords = jobHistoryMostRecent.findByTransactionId(conn, transactionId);
            for (Iterator iter=mostRecentRecords.iterator(); iter.hasNext();) {
                record = (JobHistoryRecord) iter.next();
                jobHistoryMostRecent.deleteBySequence(conn, record.getSequence());
            }
            
            session.commit();
            
        } catch (SQLException e) {
            
            // The session stays null if opening the connection failed, and then there is nothing
            // to roll back.
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }            
    }
    
    @Override
    public synchronized List getTransactions(String transactionId) throws ServerException {
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            JobHistoryRecord record;
            
            // This completed list is reused as the result and in-process records are appended to
            // it, so completed matches come first.
            List records = jobHistoryCompleted.findByField(conn, "TRANSACTION_ID", transactionId);
            for (Iterator iter=records.iterator(); iter.hasNext();) {        
                record = (JobHistoryRecord) iter.next();
                // Attaches file rows from the completed file table whose sequence matches the
                // job's.
                loadCompletedFiles(record, conn);
            }
            
            List inProcessRecords = jobHistoryInProcess.findByField(conn, "TRANSACTION_ID", transactionId);
            for (Iterator iter=inProcessRecords.iterator(); iter.hasNext();) {        
                record = (JobHistoryRecord) iter.next();
                loadInProcessFiles(record, conn);
                records.add(record);
            }
            
            session.commit();
            
            return records;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }        
        
    }        
    
    @Override
    public synchronized List getAllTransactionIds() throws ServerException {
        
        SqlSession session = null;
                
        try {
        
            session = openConnection();

            Connection conn = session.getConnection();

            Set completedIds = jobHistoryCompleted.selectTransactionIds(conn);
                            
            Set inProcessIds = jobHistoryInProcess.selectTransactionIds(conn);
            
            List retVal = new ArrayList();
            
            // Both sets are appended without merging, so an ID present in both the completed and
            // in-process tables appears twice in the result.
            retVal.addAll(completedIds);      
            
            retVal.addAll(inProcessIds);            
            
            session.commit();
            
            return retVal;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }                              
    }
    
    @Override
    public synchronized void saveTransaction(JobHistoryRecord record, boolean completedTransferAreSaved) throws ServerException {
        checkWritable("update");
        // False means the job is still running, so only its in-process rows are updated. True
        // moves the job: its in-process rows are deleted, and it is written as completed and as
        // the most recent for its transaction ID.
        if (!completedTransferAreSaved) {
            updateInProcess(record);
        } else {
            SqlSession session = null;
            try {
                session = openConnection();
                Connection conn = session.getConnection();
                // The in-process rows were keyed by the record's sequence in insertTransaction.
                String sequence = record.getSequence();
                
                // delete in process records
                fileHistoryInProcess.deleteBySequence(conn, sequence);
                jobHistoryInProcess.deleteBySequence(conn, sequence);            

                // insert completed record
                synchronized(sequenceLock) {
                    // The sequence lock is held until commit because writeCompleted may allocate a
                    // new key through nextSequence when the record has none. Committing inside the
                    // lock keeps another insert from reading the same maximum.
                    writeCompleted(conn, record);
                    // Runs after writeCompleted so that the most-recent row carries the same
                    // sequence the completed row was given.
                    writeMostRecent(conn, record);
                    session.commit();
                }
                
            } catch (SQLException e) {
                
                if (session != null) session.rollback();
                
                // Logged only when verbose, then rethrown so the caller still sees the failure.
                logError("SQL Error: ", e);

                throw new ServerException("SQL Error: ", e);
            }            
        }        
    }        
    
    @Override
    public synchronized void deleteCompleted(String sequence) throws ServerException {
        checkWritable("deleteCompleted");
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            
            // Only the completed tables are touched; a most-recent row with this sequence stays in
            // place.
            fileHistoryCompleted.deleteBySequence(conn, sequence);
            jobHistoryCompleted.deleteBySequence(conn, sequence);            
            session.commit();
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }        
    }
    
    @Override
    public synchronized int deleteCompletedOlderThan(Date date) throws ServerException {
        checkWritable("deleteCompletedOlderThan");
        int retVal = 0;
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            
            // Each job row returned counts once, so the result is the number of completed jobs
            // removed, not file rows. Example: two old jobs with five file rows between them
            // return 2.
            List records = jobHistoryCompleted.findByStartTimeAtMost(conn, date);
            JobHistoryRecord record;
            for (Iterator iter=records.iterator(); iter.hasNext();) {
                record = (JobHistoryRecord) iter.next();
                fileHistoryCompleted.deleteBySequence(conn, record.getSequence());                
                jobHistoryCompleted.deleteBySequence(conn, record.getSequence());
                retVal++;
            }
            
            session.commit();
            return retVal;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }            
    }
    
    @Override
    public synchronized List getCompletedTransactions(String transactionId) throws ServerException {
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            JobHistoryRecord record;
            
            // Unlike getTransactions, in-process records are left out.
            List retVal = jobHistoryCompleted.findByField(conn, "TRANSACTION_ID", transactionId);
            for (Iterator iter=retVal.iterator(); iter.hasNext();) {
                record = (JobHistoryRecord) iter.next();
                loadCompletedFiles(record, conn);
            }
            
            session.commit();
            return retVal;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }            
    }
    
    @Override
    public synchronized JobHistoryRecord getMostRecentTransaction(String transactionId) throws ServerException {
        JobHistoryRecord retVal = null;
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            
            // Only the first row is used; writeMostRecent clears the older rows for the ID before
            // inserting, so this path normally yields at most one.
            List recs = jobHistoryMostRecent.findByTransactionId(conn, transactionId);
            if (recs != null && recs.size() > 0) {
                retVal = (JobHistoryRecord) recs.get(0);
            }
            
            if (retVal != null) {
                // The most-recent row shares its sequence with the completed row, so file rows are
                // read from the completed file table. If that completed job has since been
                // deleted, the record comes back with no files.
                loadCompletedFiles(retVal, conn);
            }
            
            session.commit();
            
            return retVal;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }            
    }
    
    @Override
    public synchronized int getCompletedCount() throws ServerException {
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            int count = jobHistoryCompleted.count(conn);
            session.commit();
            return count;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }                
    }
    
    @Override
    public synchronized void updateCompleted(JobHistoryRecord record) throws ServerException {
        checkWritable("updateCompleted");
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            List truncationList = new ArrayList();
            record.prepareForSave();
            // Only the job row is rewritten; file rows and the most-recent copy stay as they are.
            jobHistoryCompleted.updateBySequence(conn, record, truncationList);
            session.commit();
            // Truncations are logged only after a successful commit; on failure the exception path
            // skips them.
            if (truncationList.size() > 0) {
                logTruncations(record, truncationList);
            }
        } catch (SQLException e) {
            
            if (session != null) session.rollback();
            
            logError("SQL Error: ", e);

            throw new ServerException("SQL Error: ", e);
        }        
    }
    
    @Override
    public synchronized void deleteInProcess(JobHistoryRecord record) throws ServerException {
        checkWritable("deleteInProcess");
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            
            // Removes the file rows first, then the job row, both keyed by the record's sequence;
            // the completed and most-recent tables are untouched.
            fileHistoryInProcess.deleteBySequence(conn, record.getSequence());
            jobHistoryInProcess.deleteBySequence(conn, record.getSequence());            
            session.commit();
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }            
    }    
    
    @Override
    public synchronized List getInProcessTransactions() throws ServerException {
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            
            // A null result is tolerated here and returned as is.
            List retVal = jobHistoryInProcess.findAll(conn);
            if (retVal != null) {
                for (Iterator iter=retVal.iterator(); iter.hasNext();) {
                    JobHistoryRecord record = (JobHistoryRecord) iter.next();
                    loadInProcessFiles(record, conn);
                }            
            }
            session.commit();
            return retVal;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }                
    }
        
    @Override
    public synchronized void insertTransaction(JobHistoryRecord record) throws ServerException {
        checkWritable("insert");
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            List truncationList = new ArrayList();

            // The lock spans key allocation through commit, so two inserts cannot both read the
            // same maximum from nextSequence and reuse a key.
            synchronized(sequenceLock) {
            
                int sequence = nextSequence(conn);
                // KeyIdFormatter turns the integer into the string key, and that same key goes on
                // the job row and on every stored file row.
                String key = KeyIdFormatter.format(sequence, 16, false, true);
                record.setSequence(key);
            
                record.prepareForSave();

                jobHistoryInProcess.insert(conn, record, truncationList);

                // for each file transfer, set transaction id and insert into DB.
                FileHistoryRecord fileRecord;
                for (Iterator iter=record.getFileRecords().iterator(); iter.hasNext();) {
                    fileRecord = (FileHistoryRecord) iter.next();
                    // File records without a source filename are skipped, because that column is
                    // half of the key that FileHistoryTable.updateRecord matches rows on.
                    if (fileRecord.getSourceFilename() == null) {
                        continue;
                    }
                    fileRecord.setSequence(key);
                    fileHistoryInProcess.insertRecord(conn, fileRecord, truncationList);
                    // Marked unmodified so that a later updateInProcess rewrites this file row
                    // only if it changes again.
                    fileRecord.markUnmodified();
                }

                session.commit();
            
            }
            
            // Truncation logging happens after commit and outside the sequence lock.
            if (truncationList.size() > 0) {
                logTruncations(record, truncationList);
            }
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();
            
            logError("SQL Error: ", e);

            throw new ServerException("SQL Error: ", e);
        }
    }        

    /**
     * Returns one four-element string array per column, in the order the metadata reports them.
     * The name is matched as given, and Derby stores unquoted identifiers in upper case, so
     * callers should pass upper-case names.
     */
    public synchronized List getTableColumns(String tableName) throws SQLException {
        // The session is opened outside the try, so a failure to connect propagates without a
        // rollback.
        SqlSession session = openConnection();
        Connection conn = session.getConnection();
        List retVal = new ArrayList();
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet rs = metaData.getColumns(null, null, tableName, "%");
            String[] info;
            while (rs.next()) {
                info = new String[4];
                info[0] = rs.getString("COLUMN_NAME"); // column name
                info[1] = rs.getString("TYPE_NAME"); // (data source dependent) type name
                info[2] = Integer.toString(rs.getInt("COLUMN_SIZE")); // column size
                info[3] = rs.getString("IS_NULLABLE"); // whether or not column can contain nulls
                retVal.add(info);
            }
            rs.close();
            session.commit();
            return retVal;
       } catch (SQLException e) {
           session.rollback();
           // fillInStackTrace resets the exception's stack trace to this point before it is
           // rethrown.
           throw (SQLException) e.fillInStackTrace();
       }       
    }
    
    public synchronized int getRowCount(String tableName) throws ServerException {
        // Accepts the persistor tables and DB_VERSION; an unknown name fails before any connection
        // is opened.
        AbstractTableDao table = getPersistor(tableName);
        if (table == null) {
            throw new ServerException("Persistor not found for " + tableName);
        }
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            int count = table.count(conn);
            session.commit();
            return count;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }                    
    }
    
    public synchronized QueryResult getTable(String tableName) throws ServerException {
        AbstractTableDao table = getPersistor(tableName);
        if (table == null) {
            throw new ServerException("Persistor not found for " + tableName);
        }
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            QueryResult result = table.selectAll(conn);
            session.commit();
            return result;
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }                
    }

    public synchronized List getTableNames() throws SQLException {
        SqlSession session = openConnection();
        Connection conn = session.getConnection();
        List retVal = new ArrayList();
        try {
            retVal = SqlUtils.listTableNames(conn);
            session.commit();
            return retVal;
            
        } catch (SQLException e) {
            session.rollback();
            throw (SQLException) e.fillInStackTrace();
        }    
    }
    
    private void checkWritable(String methodName) throws ServerException {
        // Each public write method calls this before opening a connection, so a read-only instance
        // fails without touching the database.
        if (readOnly) {
            throw new ServerException("Attempt to execute " + methodName + 
                    " method while in 'read-only' mode.");
        }          
        
    }
    
    private void loadCompletedFiles(JobHistoryRecord record, Connection conn) throws SQLException {
        List fileTransfers = fileHistoryCompleted.findBySequence(conn, record.getSequence());
        FileHistoryRecord fileRecord;
        for (Iterator iter=fileTransfers.iterator(); iter.hasNext();) {
            fileRecord = (FileHistoryRecord) iter.next();
            // Loaded file records start unmodified, so only changes made later count as
            // modifications in updateInProcess.
            fileRecord.markUnmodified();
            record.addFileRecord(fileRecord);
        }                    
    }
    
    private void loadInProcessFiles(JobHistoryRecord record, Connection conn) throws SQLException {
        List fileTransfers = fileHistoryInProcess.findBySequence(conn, record.getSequence());
        FileHistoryRecord fileRecord;
        for (Iterator iter=fileTransfers.iterator(); iter.hasNext();) {
            fileRecord = (FileHistoryRecord) iter.next();
            fileRecord.markUnmodified();
            record.addFileRecord(fileRecord);
        }                    
    }
    
    private void createTable(TableDef table) throws SQLException {
        
        // The DAO comes from the persistors map filled by the constructor, keyed by the same table
        // name.
        AbstractTableDao persistor = (AbstractTableDao) persistors.get(table.getName());
        if (persistor == null) {
            throw new SQLException("Persistor not found for table " + table.getName());
        }
        SqlSession session = openConnection();
        Connection conn = session.getConnection();
        try {
            persistor.createTable(conn);
            session.commit();
        } catch (SQLException e) {
            session.rollback();
            throw (SQLException) e.fillInStackTrace();
        }
    }
    
    private List createMissingTables() throws ServerException, SQLException {
        List retVal = new ArrayList();
        TableDef table;
        String name;
        for (Iterator iter = tableDefinitions.iterator(); iter.hasNext();) {
            table = (TableDef) iter.next();
            name = table.getName();
            // Relies on existingTables already being loaded, which verifyDerbyHome does before it
            // calls this method.
            if (tableExists(name)) {
                continue;
            } else if (readOnly) { // read-only database is missing a required table - fatal error.
                throw new ServerException("Table " + name + " not found in Job History DB");
            } else {
                createTable(table);
                retVal.add(name);
                // A newly created most-recent table would stay empty while completed history
                // already exists, so initialize is told to fill it.
                if (table.getName().equals("JOB_HISTORY_MOST_RECENT_COMPLETED")) {
                    mostRecentNeedsPopulate = true;
                }
            }
        }
        
        if (retVal.size() > 0) {
            // Joins the created names into one debug line. Example: creating two tables A and B
            // gives "A, B".
            StringBuffer msg = new StringBuffer();
            for (Iterator iter = retVal.iterator(); iter.hasNext();) {
                name = (String) iter.next();
                if (msg.length() > 0) {
                    msg.append(", ");
                }
                msg.append(name);
            }
            Logger.debug("Created table(s) " + msg.toString() + "\n in job history DB");
        } else {
            Logger.debug("All required tables already exist \n in job history DB");
        }
        
        return retVal;
    }        
        
    private SqlSession openConnection() throws SQLException {
                
        // create=true makes Derby create the jobHistory database under derby.system.home if it
        // does not exist yet; each call returns a new session.
        return new SqlSession(DatabaseType.JDB, "jdbc:derby:jobHistory;create=true", "diplomat", dbPassword);
    }
    
    /**
     * Called only when DB_VERSION is missing; initVersion writes the first version row right
     * after.
     */
    private void createVersionTable() throws SQLException {
        SqlSession session = openConnection();
        Connection conn = session.getConnection();
        try {
            dbVersionPersistor.createTable(conn);
            session.commit();
            Logger.debug("Created table DB_VERSION in Job History DB");
        } catch (SQLException e) {
            session.rollback();
            throw e;
        }
    }
    
    private boolean tableExists(String tableName) {
        boolean retVal = false;
        String table;
        // Names compare case-insensitively because the metadata may report them in a different
        // case than the definitions use; the scan stops at the first match.
        for (Iterator iter=existingTables.iterator(); iter.hasNext() && retVal==false;) {
            table = (String) iter.next();
            if (tableName.equalsIgnoreCase(table)) {
                retVal = true;
            }
        }
        return retVal;
    }
    
    private int nextSequence(Connection conn) throws SQLException {
        // The tables are scanned because a record keeps its sequence when it moves from
        // in-process to completed, and the most recent one keeps it after a purge. A new key must
        // exceed every maximum.
        int maxSequenceInProcess = jobHistoryInProcess.maxSequence(conn);
        // Example: maxima of 7 in-process, 12 completed and 9 most-recent give 13.
        int maxSequenceCompleted = jobHistoryCompleted.maxSequence(conn);
        int maxSequenceMostRecent = jobHistoryMostRecent.maxSequence(conn);
        return Math.max(Math.max(maxSequenceInProcess, maxSequenceCompleted), maxSequenceMostRecent) + 1;
    }
    
    private AbstractTableDao getPersistor(String tableName) {
        // DB_VERSION is not in the persistors map, so it is handled first.
        if (tableName.equals("DB_VERSION")) {
            return dbVersionPersistor;
        }
        return (AbstractTableDao) persistors.get(tableName);
    }
    
    // validate the Derby home directory and prepare the job history DB
    private void verifyDerbyHome() throws ServerException {
        String derbyHome = System.getProperty("derby.system.home");
        if (derbyHome == null) {
            throw new ServerException("Derby Home System Property is undefined");
        }
        // The directory must already exist and be readable and writable; this method does not
        // create it.
        File derbyHomeDir = new File(derbyHome);
        if (!derbyHomeDir.exists()) {
            throw new ServerException("Derby Home directory does not exist: " + derbyHome);
        }
        if (!derbyHomeDir.canRead()) {
            throw new ServerException("Cannot read Derby Home directory: " + derbyHome);
        }
        if (!derbyHomeDir.canWrite()) {
            throw new ServerException("Cannot write to Derby Home directory: " + derbyHome);
        }
        
        // move a pre-v50 job history DB into the Derby home directory
        if (ServerPaths.isPreV50Upgrade()) {
            // The legacy directory reported by ServerPaths must exist and be readable. The
            // jobHistory directory under Derby home is created if needed before the move.
            File oldDb = ServerPaths.getPreV50DerbyDir();
            if (!oldDb.exists()) {
                throw new ServerException("Pre-v50 derby directory does not exist: " + oldDb.getAbsolutePath());                
            }
            if (!oldDb.canRead()) {
                throw new ServerException("Cannot read pre-v50 derby directory: " + oldDb.getAbsolutePath());                
            }
            File newDb = new File(derbyHome, "jobHistory");
            if (!newDb.exists() && !newDb.mkdirs()) {
                throw new ServerException("Cannot create job history derby directory: " + newDb.getAbsolutePath());                                
            }
            try {
                IoUtil.moveDirectory(oldDb, newDb);
            } catch (IOException e) {
                throw new ServerException("Error moving pre-v50 job history db to new location", e);
            }
            Logger.debug("Job History DB moved from pre-v50 location to " + newDb.getAbsolutePath());            
        }
        
        try {
            // The table list is read first because initVersion and createMissingTables both
            // consult it through tableExists.
            existingTables = getTableNames();
        } catch (SQLException e) {
            throw new ServerException("Error getting job history DB table names", e);
        }
        
        try {
            initVersion();
        } catch (SQLException e) {
            throw new ServerException("Error initializing job history DB version", e);
        }
        
        try {
            createMissingTables();
        } catch (SQLException e) {
            throw new ServerException("Error creating Job History DB tables", e);
        }
    }
    
    private void initVersion() throws SQLException {
        // Reset first so that a failed load leaves the version null rather than a stale value.
        dbVersion = null;
        if (tableExists("DB_VERSION")) {
            loadVersion();
        } else {
            createVersionTable();
            // A database without DB_VERSION gets the initial version string, which is written
            // before the cached value is set.
            writeVersion("Trial 6.0");
            dbVersion = "Trial 6.0";
        }
    }
    
    // write a completed record and its file records to the DB
    private void writeCompleted(Connection conn, JobHistoryRecord record) throws SQLException {
        String key = record.getSequence();
        // A record moved from in-process keeps its existing key; only a record with no key gets a
        // new one, which is why callers hold the sequence lock.
        if (key == null || key.length() == 0) {
            int sequence = nextSequence(conn);
            key = KeyIdFormatter.format(sequence, 16, false, true);
            record.setSequence(key);
        }
        record.prepareForSave();
        
        // write job transfer to DB.
        List stringTruncations = new ArrayList();
        jobHistoryCompleted.insert(conn, record, stringTruncations);
        
        // for each file transfer, set transaction id and insert into DB.
        FileHistoryRecord fileRecord;
        for (Iterator iter=record.getFileRecords().iterator(); iter.hasNext();) {
            fileRecord = (FileHistoryRecord) iter.next();
            if (fileRecord.getSourceFilename() == null) {
                continue;
            }
            // File rows take the job's key, so loadCompletedFiles later finds them by that
            // sequence.
            fileRecord.setSequence(record.getSequence());
            fileHistoryCompleted.insertRecord(conn, fileRecord, stringTruncations);
            fileRecord.markUnmodified();
        }
        
        if (stringTruncations.size() > 0) {
            logTruncations(record, stringTruncations);
        }
        
    }
    
    private void writeMostRecent(Connection conn, JobHistoryRecord record) throws SQLException {
        
        // delete old most-recent records using the transaction id of the new record
        List mostRecentRecords = jobHistoryMostRecent.findByTransactionId(conn, record.getTransactionId());
        JobHistoryRecord oldRecord;
        for (Iterator iter=mostRecentRecords.iterator(); iter.hasNext();) {
            oldRecord = (JobHistoryRecord) iter.next();
            jobHistoryMostRecent.deleteBySequence(conn, oldRecord.getSequence());
        }

        List stringTruncations = new ArrayList();
        // The inserted row carries the record's sequence, the same as its completed row.
        jobHistoryMostRecent.insert(conn, record, stringTruncations);
        if (stringTruncations.size() > 0) {
            logTruncations(record, stringTruncations);
        }        
    }
    
    // write field truncation messages to the log
    private void logTruncations(JobHistoryRecord record, List truncationList) {
        FieldTruncation fieldTrunc;
        for (Iterator iter=truncationList.iterator(); iter.hasNext();) {
            fieldTrunc = (FieldTruncation) iter.next();
            // Writes one log entry per truncated field; it is printed only when verbose, through
            // logInfo.
            String truncMsg = "Truncation of job history field\n\t" +
                "Field name - " + fieldTrunc.getFieldName() + "\n" +
                "\tOriginal value - " + fieldTrunc.getOriginalValue() + "\n" +
                "\tTruncated value - " + fieldTrunc.getTruncatedValue();
            logInfo("Transaction \"" + record.getTransactionId() + "\": " + truncMsg);
        }        
    }        
  
    private void populateMostRecent() throws ServerException {
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();

            // Each distinct completed transaction ID has its latest completed record written as
            // its most-recent row, all in one transaction; IDs for which no record is found are
            // skipped and not counted.
            Set transactionSet = jobHistoryCompleted.selectTransactionIds(conn);

            JobHistoryRecord r = null;
            int counter = 0;
            String transactionId;
            for (Iterator iter=transactionSet.iterator(); iter.hasNext();) {
                transactionId = (String) iter.next();
                r = jobHistoryCompleted.findLatestByField(conn, "TRANSACTION_ID", transactionId);
                if (r != null) {
                    writeMostRecent(conn, r);
                    counter++;
                }
            }
            
            session.commit();

            Logger.debug("JOB_HISTORY_MOST_RECENT_COMPLETED table populated with " + Integer.toString(counter) + " records.");
            
        } catch (SQLException e) {
            
            if (session != null) session.rollback();

            throw new ServerException("Job History SQL Error: ", e);
            
        }                
    }
    
    private void loadVersion() throws SQLException {
        SqlSession session = openConnection();
        Connection conn = session.getConnection();
        try {
            // Reads the stored version into the cache inside its own short session.
            dbVersion = dbVersionPersistor.getVersion(conn);
            session.commit();
        } catch (SQLException e) {
            session.rollback();
            throw e;
        }        
    }
    
    private void logInfo(String msg) {
        // Info messages, such as truncation reports, are dropped when the instance is not verbose.
        if (verbose) {
            Logger.info(msg);
        }
    }
    
    private void updateInProcess(JobHistoryRecord record) throws ServerException {
        checkWritable("updateInProcess");
        SqlSession session = null;
        try {
            session = openConnection();
            Connection conn = session.getConnection();
            List truncationList = new ArrayList();
            
            record.prepareForSave();
            
            jobHistoryInProcess.updateBySequence(conn, record, truncationList);

            FileHistoryRecord fileRecord;
            String key;
            for (Iterator iter=record.getFileRecords().iterator(); iter.hasNext();) {
                fileRecord = (FileHistoryRecord) iter.next();
                // An empty sequence marks a file record that has never been stored, so it is
                // inserted under the job's key. A stored one is rewritten only if modified.
                // Example: of three files, one new, one changed and one untouched, the first is
                // inserted, the second updated and the third gets no SQL.
                key = fileRecord.getSequence();
                if (key == null || key.length() == 0) {
                    fileRecord.setSequence(record.getSequence());
                    fileHistoryInProcess.insertRecord(conn, fileRecord, truncationList);
                } else if (fileRecord.isModified()) {
                    fileHistoryInProcess.updateRecord(conn, fileRecord, truncationList);
                }                
                // Every file record is reset afterwards, so the next save sees only changes made
                // after this one.
                fileRecord.markUnmodified();
            }
            
            session.commit();
            
            if (truncationList.size() > 0) {
                logTruncations(record, truncationList);
            }

        } catch (SQLException e) {
            
            if (session != null) session.rollback();
            
            logError("SQL Error: ", e);

            throw new ServerException("SQL Error: ", e);
            
        }    
    }
    
    private void writeVersion(String version) throws SQLException {
        SqlSession session = openConnection();
        Connection conn = session.getConnection();
        try {
            // Clearing before inserting keeps a single version row; both steps share the
            // transaction, so a failed insert restores the old row on rollback.
            dbVersionPersistor.deleteAll(conn);
            dbVersionPersistor.insertVersion(conn, version);            
            session.commit();
        } catch (SQLException e) {
            session.rollback();
            throw e;
        }     
    }
    
    private void logError(String msg, Exception e) {
        // SQL errors are logged only when verbose; callers still receive the ServerException
        // either way.
        if (verbose) {
            Logger.error(msg, e);
        }
    }
    
    /**
     * Fixed at construction. It blocks the public write methods through checkWritable and turns a
     * missing definition table into an error instead of creating it.
     */
    private boolean readOnly;
    /**
     * Gates only logInfo and logError; Logger.debug calls are unaffected.
     */
    private boolean verbose;
    private String dbVersion;
    private TableDef dbVersionTable;
    private DbVersionDao dbVersionPersistor;
    private List tableDefinitions;
    /**
     * Snapshot of table names taken in verifyDerbyHome; it is not refreshed when tables are
     * created later.
     */
    private List existingTables;
    private FileHistoryTable fileHistoryCompleted;
    private FileHistoryTable fileHistoryInProcess;
    private TransactionTable jobHistoryCompleted;
    private TransactionTable jobHistoryInProcess;
    private TransactionTable jobHistoryMostRecent;
    /**
     * Keyed by table name and holding the same DAO objects as the typed fields; filled once by the
     * constructor.
     */
    private Map persistors;
    /**
     * Read by initialize after verifyDerbyHome has possibly set it.
     */
    private boolean mostRecentNeedsPopulate;
    
    /**
     * The password of the job history database's user: the diplomat.jobHistory.password system
     * property, or without it the built-in one that existing databases were opened with.
     */
    static final char[] dbPassword = System.getProperty("diplomat.jobHistory.password",
            new String(new char[] { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' })).toCharArray();
    
    /**
     * Static, so it serializes key allocation across every instance in the JVM, while the
     * synchronized methods lock only their own instance.
     */
    private static String sequenceLock = "Sequence # synch object";
                      
}
