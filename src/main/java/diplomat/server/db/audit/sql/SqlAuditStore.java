package diplomat.server.db.audit.sql;

import diplomat.common.ActivityFilter;
import diplomat.common.AuditDbType;
import diplomat.common.AuditRecord;
import diplomat.common.DbSettings;
import diplomat.common.FileRecord;
import diplomat.common.ServerException;
import diplomat.model.TransactionFilter;
import diplomat.common.UserActivity;
import diplomat.server.db.audit.AuditStore;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.DefinitionParser;
import diplomat.server.db.sql.DbVersionDao;
import diplomat.server.db.sql.FieldTruncation;
import diplomat.server.db.sql.SqlSession;
import diplomat.server.db.sql.TableDef;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQL DB store for the audit data. This store holds the audit trail records and the user
 * activity records, together with their archive tables.
 */

public class SqlAuditStore extends AuditStore
{
    private DbSettings dbSettings;
    private List tableDefs;
    private boolean allowCreateTables;
    private boolean schemaChecked;
    private String version;
    private DbVersionDao versionPersistor;
    private AuditRecordDao jobAuditPersistor;
    private JobAuditDao fileAuditPersistor;
    private AuditRecordDao jobAuditArchivePersistor;
    private JobAuditDao fileAuditArchivePersistor;
    private SequenceNumberDao userActivityPersistor;
    private SequenceNumberDao userActivityArchivePersistor;
    private Map persistors;
    /**
     * Static, so one monitor is shared by every store in this JVM and sequence numbers are handed
     * out one at a time across all of them. String literals are interned, so any other code that
     * synchronizes on the same literal text shares this lock. Threads in other processes are not
     * covered.
     */
    private static String sequenceLock = "User activity sequence # synch object";

    public SqlAuditStore(DbSettings p_settings) throws ServerException
    {
        dbSettings = p_settings;
        // A read-only store never creates tables; createMissingTables throws instead.
        allowCreateTables = !p_settings.isReadOnly();
        DefinitionParser parser = new DefinitionParser(
            "diplomat/server/db/audit/sql/sqlDbDefinition.xml");
        tableDefs = parser.parse();

        persistors = new Hashtable();
        TableDef thisTable;
        // Every table in the definition file must be one of the seven names below; any other name
        // aborts construction. Adding a table to the file therefore needs a branch here. The map
        // key must equal the table name, because createTable looks persistors up by that name.
        for (Iterator i = tableDefs.iterator(); i.hasNext();)
        {
            thisTable = (TableDef) i.next();
            if (thisTable.getName().equals("DB_VERSION"))
            {
                versionPersistor = new DbVersionDao(thisTable, p_settings);
                persistors.put("DB_VERSION", versionPersistor);
            }
            else if (thisTable.getName().equals("JOB_AUDIT"))
            {
                jobAuditPersistor = new AuditRecordDao(thisTable, p_settings);
                persistors.put("JOB_AUDIT", jobAuditPersistor);
            }
            else if (thisTable.getName().equals("FILE_AUDIT"))
            {
                fileAuditPersistor = new JobAuditDao(thisTable, p_settings);
                persistors.put("FILE_AUDIT", fileAuditPersistor);
            }
            else if (thisTable.getName().equals("JOB_AUDIT_ARCHIVE"))
            {
                jobAuditArchivePersistor = new AuditRecordDao(thisTable, p_settings);
                persistors.put("JOB_AUDIT_ARCHIVE", jobAuditArchivePersistor);
            }
            else if (thisTable.getName().equals("FILE_AUDIT_ARCHIVE"))
            {
                fileAuditArchivePersistor = new JobAuditDao(thisTable, p_settings);
                persistors.put("FILE_AUDIT_ARCHIVE", fileAuditArchivePersistor);
            }
            else if (thisTable.getName().equals("USER_ACTIVITY"))
            {
                userActivityPersistor = new SequenceNumberDao(thisTable, p_settings);
                persistors.put("USER_ACTIVITY", userActivityPersistor);
            }
            else if (thisTable.getName().equals("USER_ACTIVITY_ARCHIVE"))
            {
                userActivityArchivePersistor = new SequenceNumberDao(thisTable, p_settings);
                persistors.put("USER_ACTIVITY_ARCHIVE", userActivityArchivePersistor);
            }
            else
                throw new ServerException("Unknown table: " + thisTable.getName());

        }
    }// End of constructor

    /**
     * Returns the storage type of this store, which is SQL.
     * 
     * @see diplomat.server.db.audit.AuditStore#getStorageType()
     */
    @Override
    public AuditDbType getStorageType()
    {
        return AuditDbType.SQL;
    }

    /**
     * Returns the DB schema version read in during initialization. This value is set only
     * when initialize() is called.
     * 
     * @return DB schema version
     */
    @Override
    public String getVersion()
    {
        return version;
    }

    /**
     * Used to initialize the database. Missing tables are created if allowed by the settings,
     * then the DB version is read; if none is stored, the trial version is written.
     * 
     * @throws ServerException
     */
    @Override
    public void initialize(DbSettings p_settings) throws ServerException
    {
        // Cleared first, so that if initialization fails getVersion returns null.
        version = null;
        try
        {
            schemaChecked = false;
            // Tables are checked and created before the version is read, because the version is
            // read from DB_VERSION, which may be among the missing tables.
            createMissingTables();
            version = readVersion();
            // A database with no stored version is stamped with the trial version.
            if (version == null)
                setTrialVersion();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw new ServerException("DB Initialization Error", e);
        }
    }

    /**
     * Stores the given version through the DB version persistor, in its own session.
     * 
     * @param p_version
     * @throws ServerException
     */
    @Override
    public void setVersion(String p_version) throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection conn = session.getConnection();
            // The version is handed to the version persistor and committed only if that call
            // succeeds. On failure the session is rolled back and the error is wrapped.
            versionPersistor.updateVersion(p_version, conn);
            session.commit();
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            throw new ServerException("SQL Error: ", e);
        }
    }

    /**
     * This is not used in this implementation, since the DB connections aren't kept open
     * between operations.
     * 
     * @see diplomat.server.db.audit.AuditStore#release()
     */
    @Override
    public void release()
    {
        // not using session connections
    }

    /**
     * This method is used to archive the given audit trail records.
     * <p>
     * The summary record of each transaction goes into the <i>JOB_AUDIT_ARCHIVE</i> table and
     * its file level audit trail records go into the <i>FILE_AUDIT_ARCHIVE</i> table; the live
     * records are then updated through their persistors.
     * 
     * @param p_audit_trail_ids
     *            is the collection of audit trail Ids to archive
     * @throws ServerException
     */
    @Override
    public void archiveRecords(List p_audit_trail_ids) throws ServerException
    {
        SqlSession session = null;
        String lastId = null;
        try
        {
            // List of errors that can be generated during the insertion operation
            List errs = new ArrayList();

            // Each id gets its own session and commit. If a later id fails, the earlier ids stay
            // archived, and only the session of the failing id is rolled back. lastId names that
            // id in the error log.
            for (Iterator i = p_audit_trail_ids.iterator(); i.hasNext();)
            {
                // A new session is opened for each record
                lastId = (String) i.next();

                session = openConnection();
                Connection db = session.getConnection();
                AuditRecord rec = jobAuditPersistor.findById(db, lastId);
                // An id with no live record is skipped, but its empty session is still committed.
                if (rec != null)
                {
                    // File records are read before the archive copy is written, so the copy loop
                    // below has them.
                    loadTransactionDetails(rec, db, false);
                    // The archive rows are written before the live rows are updated, all on the
                    // same connection. The commit below therefore covers the copy and the update
                    // together.
                    jobAuditArchivePersistor.insert(db, rec, errs);
                    for (Iterator j = ((List) rec.getFileRecords()).iterator(); j.hasNext();)
                    {
                        FileRecord f = (FileRecord) j.next();
                        fileAuditArchivePersistor.insert(db, rec, f, errs);
                    }
                    fileAuditPersistor.deleteByJobAuditId(db, lastId);
                    jobAuditPersistor.delete(db, rec);
                }
                session.commit();
            }

            // Warnings are logged only when every id succeeded. After an SQLException the
            // truncations collected so far are not logged.
            if (errs.size() > 0)
            {
                FieldTruncation err;
                for (Iterator i = errs.iterator(); i.hasNext();)
                {
                    err = (FieldTruncation) i.next();
                    Logger.warn("Truncation of audit trail archive field\n\tField name - "
                            + err.getFieldName() + "\n" + "\tOriginal value - " + err.getOriginalValue() + "\n"
                            + "\tTruncated value - " + err.getTruncatedValue());
                }
            }
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error(lastId == null ? "SQL Error: " : "SQL Error on record " + lastId + " : ", e);
            throw new ServerException("SQL Error: ", e);
        }
    } // End of archive records

    // Get job audit records older than a specified time
    /**
     * This method retrieves the live job audit records, using a time period filter. In this
     * implementation, the underlying DB connection is closed before the method returns.
     * 
     * @param p_date
     * @throws ServerException
     * @return a List of the records found
     * 
     */
    @Override
    public List getRecordsBefore(Date p_date) throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            // The list holds what findIdsStartedBefore returns; archiveRecords casts each element
            // to String.
            List recs = jobAuditPersistor.findIdsStartedBefore(db, p_date);
            // Read-only calls still commit, to end the session's transaction.
            session.commit();
            return recs;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }// End of getRecordsBefore()

    /**
     * This method is used to fetch the records for all transactions matching the filters. By
     * default, the fetches are from the run-time tables. Optionally, the transactions can also
     * be retrieved from the archive tables.
     * 
     * @param p_filters
     * @param p_include_archive
     * @throws ServerException
     * @return a list of AuditRecord object(s)
     * 
     */
    @Override
    public List getTransactions(List p_filters, boolean p_include_archive) throws ServerException
    {
        SqlSession session = null;
        List recs = new ArrayList();
        List recIds = new ArrayList();
        try
        {
            session = openConnection();
            Connection db = session.getConnection();

            // No filters means to return all records
            if (p_filters.size() <= 0)
            {
                List allRecs = jobAuditPersistor.findAll(db);
                // The live records come first; those after them take their file records from the
                // archive table.
                int liveCount = allRecs.size();
                if (p_include_archive)
                    allRecs.addAll(jobAuditArchivePersistor.findAll(db));
                for (Iterator i = allRecs.iterator(); i.hasNext();)
                {
                    AuditRecord rec = (AuditRecord) i.next();
                    loadTransactionDetails(rec, db, recs.size() >= liveCount);
                    recs.add(rec);
                }
            }
            else
            {
                // First fetch from the transaction summaries, then through the file records
                collectTransactionsByList(db, p_filters, p_include_archive, recs, recIds);
                collectTransactionsByFilter(db, p_filters, p_include_archive, recs, recIds);
            }
            session.commit();
            return recs;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    } // End of getTransactions

    /**
     * Returns the number of live rows in the JOB_AUDIT table.
     * 
     * @return Number of rows
     */
    @Override
    public int getJobAuditCount() throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            int num = jobAuditPersistor.count(db);
            session.commit();
            return num;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    /**
     * Returns the number of rows in the JOB_AUDIT_ARCHIVE table
     * 
     * @return Number of rows
     */
    @Override
    public int getJobAuditArchiveCount() throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            int num = jobAuditArchivePersistor.count(db);
            session.commit();
            return num;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    /**
     * This method returns the start date for the oldest job audit
     * 
     * @throws ServerException
     * @return date
     * 
     */
    @Override
    public Date getJobAuditDate() throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            Date earliest = jobAuditPersistor.findEarliestStartTime(db);
            session.commit();
            return earliest;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    /**
     * This method returns the start date for the oldest job audit record found in the archive table
     * 
     * @throws ServerException
     * @return date
     * 
     */
    @Override
    public Date getJobAuditArchiveDate() throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            Date earliest = jobAuditArchivePersistor.findEarliestStartTime(db);
            session.commit();
            return earliest;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    /**
     * This method returns the start date for the newest job audit
     * 
     * @throws ServerException
     * @return date
     * 
     */
    @Override
    public Date getNewestJobAuditDate() throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            // Reads the latest start time of the live job audit table: the
            // newest record; the archive holds only records older than those.
            Date latest = jobAuditPersistor.findLatestStartTime(db);
            session.commit();
            return latest;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    /**
     * Stores the job audit record of a single transaction together with its file records.
     * Truncated fields are logged and reported to the transaction, if given.
     * 
     * @param p_Trail
     * @param p_transaction
     * @throws ServerException
     * 
     */
    @Override
    public void addTransaction(AuditRecord p_Trail, Transaction p_transaction)
            throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            List errs = new ArrayList();
            // Writes through the live job and file persistors. The job row and its file rows are
            // committed together or rolled back together.
            jobAuditPersistor.insert(db, p_Trail, errs);
            for (Iterator i = ((List) p_Trail.getFileRecords()).iterator(); i.hasNext();)
            {
                FileRecord rec = (FileRecord) i.next();
                fileAuditPersistor.insert(db, p_Trail, rec, errs);
            }
            // Committed before the truncations are logged and recorded, so messages are only
            // reported for data that was stored.
            session.commit();
            if (errs.size() > 0)
                logTransactionTruncations(p_Trail, errs, p_transaction);
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    } // End of addTransaction

    // ************************************************************************
    // getTransaction
    //
    /**
     * Fetches the live job audit record with the given Id, together with its file records.
     * 
     * @param p_id
     *            - Id of the audit trail record
     * @return the record, or null if none was found
     * @throws ServerException
     */
    // ************************************************************************
    @Override
    public AuditRecord getTransaction(String p_id) throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            AuditRecord rec = jobAuditPersistor.findById(db, p_id);
            if (rec != null)
                loadTransactionDetails(rec, db, false);
            session.commit();
            return rec;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    // ************************************************************************
    // updateTransaction
    //
    /**
     * Updates the job audit record of the given transaction
     * 
     * @param p_trail
     *            - AuditRecord to update
     * @see diplomat.server.db.audit.AuditStore#updateTransaction(diplomat.common.AuditRecord)
     */
    // ************************************************************************
    @Override
    public void updateTransaction(AuditRecord p_trail) throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();
            List errs = new ArrayList();
            // Truncations are only logged here, because no Transaction is passed.
            jobAuditPersistor.update(db, p_trail, errs);
            session.commit();
            if (errs.size() > 0)
                logTransactionTruncations(p_trail, errs, null);
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }
    }

    // ************************************************************************
    // archiveUserActivities
    //
    /**
     * Archive User Activities
     * 
     * @param p_sequenceNumbers
     *            - List of sequence numbers of the activities to archive
     * @see diplomat.server.db.audit.AuditStore#archiveUserActivities(java.util.List)
     */
    // ************************************************************************
    @Override
    public void archiveUserActivities(List p_sequenceNumbers) throws ServerException
    {
        SqlSession session = null;
        try
        {
            List errs = new ArrayList();
            for (Iterator i = p_sequenceNumbers.iterator(); i.hasNext();)
            {
                // Fetch and update one at a time, each in its own session
                String seq = (String) i.next();

                session = openConnection();
                Connection db = session.getConnection();

                // A missing sequence number is skipped; its session is still committed.
                UserActivity act = userActivityPersistor.findBySequenceNumber(db, seq);
                if (act != null)
                {
                    // The copy is written before the live entry is updated, in the same session,
                    // so both are committed together. Earlier numbers are already committed if a
                    // later one fails.
                    userActivityArchivePersistor.insertActivity(db, act, errs);
                    userActivityPersistor.delete(db, act);
                }
                session.commit();
            } // END FOR I

            if (errs.size() > 0)
            {
                FieldTruncation err;
                for (Iterator i = errs.iterator(); i.hasNext();)
                {
                    err = (FieldTruncation) i.next();
                    Logger.warn("Truncation of USER ACTIVITY archive field\n\tField name - "
                            + err.getFieldName() + "\n" + "\tOriginal value - " + err.getOriginalValue() + "\n"
                            + "\tTruncated value - " + err.getTruncatedValue());
                }
            }

        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }

    }// END OF ARCHIVE USER ACTIVITIES

    // ************************************************************************
    // getUserActivitiesBefore
    //
    /**
     * This method is used to return the live user activity entries older than the given date.
     * The underlying DB connection is closed before the method returns.
     *
     * @param p_date
     * @return List of the entries found
     * @throws ServerException
     */
    // ************************************************************************
    @Override
    public List getUserActivitiesBefore(Date p_date) throws ServerException
    {

        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection db = session.getConnection();

            // p_date must not be null; it is passed as milliseconds since the epoch.
            List ids = userActivityPersistor.listIdsBefore(db, p_date.getTime());
            session.commit();

            return ids;
        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }

    }//END OF getUserActivitiesBefore()

    // ***********************************************************
    // getUserActivities
    //
    /**
     * Retrieves the user activities matching all of the given filters
     * 
     * @param p_filters
     * @param p_include_archive
     * @return list of UserActivity objects
     * @throws ServerException
     * @see diplomat.server.db.audit.AuditStore#getUserActivities(java.util.List, boolean)
     */
    // ***********************************************************
    @Override
    public List getUserActivities(List p_filters, boolean p_include_archive)
            throws ServerException
    {
        SqlSession session = null;
        List actList = new ArrayList();

        try
        {
            session = openConnection();
            Connection db = session.getConnection();

            // No filters means to return all records
            if (p_filters.size() <= 0)
            {
                actList = userActivityPersistor.findAll(db);
                if (p_include_archive)
                    actList.addAll(userActivityArchivePersistor.findAll(db));
            }
            else
            {
                for (Iterator i = p_filters.iterator(); i.hasNext();)
                {
                    ActivityFilter filter = (ActivityFilter) i.next();
                    List recs;

                    // Fetch live records
                    recs = userActivityPersistor.findRecords(db, filter);
                    for (Iterator j = recs.iterator(); j.hasNext();)
                    {
                        UserActivity rec = (UserActivity) j.next();
                        // Each filter only supplies candidates; a record is kept only if it passes
                        // all filters. contains() uses UserActivity.equals, so a record returned
                        // by several filters, or by both tables, is added once only if equals
                        // treats the copies as equal.
                        if (matchesAllActivityFilters(rec, p_filters) && !actList.contains(rec))
                            actList.add(rec);
                    }

                    if (p_include_archive)
                    {
                        // Fetch archived records
                        recs = userActivityArchivePersistor.findRecords(db, filter);
                        for (Iterator j = recs.iterator(); j.hasNext();)
                        {
                            UserActivity rec = (UserActivity) j.next();
                            if (matchesAllActivityFilters(rec, p_filters) && !actList.contains(rec))
                                actList.add(rec);
                        }
                    }
                }
            } // End of else

            session.commit();
            return actList;

        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error: ", e);
            throw new ServerException("SQL Error: ", e);
        }

    }// END OF getUserActivities()

    // ************************************************************************
    // addUserActivity
    //
    /**
     * This is used to add a single user activity entry into the db table. The entry gets the
     * next sequence number after the highest one of the live and archive tables.
     * 
     * @param p_activity
     * @return true
     * @throws ServerException
     * @see diplomat.server.db.audit.AuditStore#addUserActivity(diplomat.common.UserActivity)
     */
    // ************************************************************************
    @Override
    public boolean addUserActivity(UserActivity p_activity) throws ServerException
    {
        SqlSession session = null;
        try
        {
            session = openConnection();
            Connection conn = session.getConnection();
            List errs = new ArrayList();
            // The maximum is read, the new row inserted and the session committed all inside the
            // lock. The next caller's read then already sees this row, and two callers cannot
            // compute the same number. Moving the commit outside the block would let a second
            // thread read the old maximum.
            synchronized (sequenceLock)
            {
                // Both tables are searched so that a number already moved to the archive is not
                // handed out again. Example: live maximum 41 and archive maximum 57 give 58.
                p_activity.setSequenceNumber(Math.max(
                    userActivityPersistor.getMaxSequenceNumber(conn),
                    userActivityArchivePersistor.getMaxSequenceNumber(conn)) + 1);
                userActivityPersistor.insertActivity(conn, p_activity, errs);
                session.commit();
            }

            // Truncations are logged only after the commit, outside the lock, so logging does not
            // hold up other inserts.
            if (errs.size() > 0)
                logActivityTruncations(p_activity, errs);

            return true;

        }
        catch (SQLException e)
        {
            if (session != null)
                session.rollback();
            Logger.error("SQL Error inserting User Activity record: ", e);
            throw new ServerException("SQL Error inserting User Activity record: ", e);
        }
    }

    // ************************************************************************
    //
    // UTILITY/HELPER METHODS
    //
    // ************************************************************************

    // ************************************************************************
    // loadTransactionDetails
    //
    /**
     * Utility method that fetches the file level audit trail records for the specified job
     * AuditRecord
     * 
     * @param p_record
     * @param p_db
     * @param p_archive
     *            - if true, the records are read from the archive table
     * @throws SQLException
     */
    // ************************************************************************
    private void loadTransactionDetails(AuditRecord p_record, Connection p_db,
            boolean p_archive) throws SQLException
    {
        // This replaces any file records already held by the record. p_archive chooses between the
        // archive and the live file table.
        p_record.setFileRecords((p_archive) ? fileAuditArchivePersistor.findByJobAuditId(
                p_db, p_record.getId()) : fileAuditPersistor.findByJobAuditId(p_db,
            p_record.getId()));
    }// END OF loadTransactionDetails()

    // ************************************************************************
    // createTable
    //
    /**
     * This creates the specific table through its persistor.
     * 
     * @param p_Table
     * 
     * @throws SQLException
     */
    // ************************************************************************
    private void createTable(TableDef p_Table) throws SQLException
    {
        AbstractTableDao persist = (AbstractTableDao) persistors.get(p_Table.getName());
        // A table definition with no persistor fails here as an SQLException, which initialize
        // wraps in a ServerException.
        if (persist != null)
        {
            SqlSession session = openConnection();
            Connection db = session.getConnection();
            try
            {
                persist.createTable(db);
                session.commit();
            }
            catch (SQLException e)
            {
                session.rollback();
                // fillInStackTrace records this point as the trace, so the logged stack starts
                // here rather than inside the persistor.
                throw (SQLException) e.fillInStackTrace();
            }
        }
        else
            throw new SQLException("Persistor not found for table " + p_Table.getName());
    } // END OF createTable()

    // ************************************************************************
    // createMissingTables
    //
    /**
     * Make sure that all the required tables for the Audit database exist. A missing table is
     * created if allowed; otherwise an exception is thrown.
     * 
     * @throws ServerException
     * @throws SQLException
     */
    // ************************************************************************
    private void createMissingTables() throws ServerException, SQLException
    {
        // Collects the created table names only for the summary log line.
        StringBuffer sb = new StringBuffer();
        List tableNames = listTableNames();

        for (Iterator i = tableDefs.iterator(); i.hasNext();)
        {
            TableDef tableDef = (TableDef) i.next();
            String tableName = tableDef.getName();
            boolean found = false;
            // Names are compared ignoring case, because the database may report them in a
            // different case than the definition file. The loop stops at the first match.
            for (Iterator names = tableNames.iterator(); names.hasNext() && !found;)
                found = (tableName.equalsIgnoreCase((String) names.next()));

            if (found)
                continue; // Next table

            // In read-only mode the first missing table aborts initialization and no table is
            // created.
            if (!allowCreateTables)
                throw new ServerException("Table " + tableName + " not found in DB");

            // Each table is created and committed in its own session. If a later table fails, the
            // tables created before it remain.
            createTable(tableDef);
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(tableName);
        }

        if (sb.length() > 0)
            Logger.info("Created table(s) " + sb.toString() + "\n in DB " + dbSettings.getDatabaseName());
        else
            Logger.info("All required tables already exist " + "\n in DB " + dbSettings.getDatabaseName());
    } // END OF createMissingTables()

    // ************************************************************************
    // openConnection
    //
    /**
     * Opens a new DB session using the configured settings.
     * 
     * @return is the SQL session instance
     * @throws SQLException
     */
    // ************************************************************************
    private SqlSession openConnection() throws SQLException
    {
        // Every call opens a new session; no connection is kept between operations, which is why
        // release() does nothing.
        return new SqlSession(dbSettings.getPoolId(), dbSettings.getUrl(), dbSettings.getUser(),
                dbSettings.getPassword(), dbSettings.getSessionMode());
    } // END OF openConnection()

    // ************************************************************************
    // collectTransactionsByFilter
    //
    /**
     * This method looks up the file records matching each transaction filter and loads the job
     * records they point to. Matching records are added to <i>p_transactions</i>, and their Ids
     * to <i>p_trailIDs</i>.
     * 
     * @param p_conn -
     *            is the Connection instance currently in use
     * @param p_filters -
     *            contains the list of filters to be applied
     * @param p_includeArchive -
     *            if true, the data is also pulled from archived DB tables
     * @param p_transactions -
     *            list receiving the matching records
     * @param p_trailIDs -
     *            Ids of the records already fetched
     * @throws SQLException
     */
    // ************************************************************************
    private void collectTransactionsByFilter(Connection p_conn, List p_filters,
            boolean p_includeArchive, List p_transactions, List p_trailIDs)
            throws SQLException
    {
        // Each filter drives its own lookup on the file records. The job a file points to is
        // loaded and then tested against all filters, not only the one that found it.
        for (Iterator i = p_filters.iterator(); i.hasNext();)
        {
            TransactionFilter filter = (TransactionFilter) i.next();
            List fileRecs;
            AuditRecord rec;

            // Look for any records that match on the files, and load the
            // job records that those files point to
            fileRecs = fileAuditPersistor.findRecords(p_conn, filter);
            for (Iterator j = fileRecs.iterator(); j.hasNext();)
            {
                FileRecord fileRec = (FileRecord) j.next();
                // p_trailIDs is a List, so each check scans all ids found so far. A job reached
                // through several of its files is loaded once.
                if (p_trailIDs.contains(fileRec.getJobAuditId()))
                    continue; // Already fetched this transaction
                rec = jobAuditPersistor.findById(p_conn, fileRec.getJobAuditId());
                if (rec != null)
                {
                    loadTransactionDetails(rec, p_conn, false);
                    if (matchesAllTransactionFilters(rec, p_filters))
                    {
                        p_transactions.add(rec);
                        p_trailIDs.add(rec.getId());
                    }
                }
            } // End for j = file records

            if (!p_includeArchive)
                continue;

            // Same for the archived file records
            fileRecs = fileAuditArchivePersistor.findRecords(p_conn, filter);
            for (Iterator j = fileRecs.iterator(); j.hasNext();)
            {
                FileRecord fileRec = (FileRecord) j.next();
                if (p_trailIDs.contains(fileRec.getJobAuditId()))
                    continue; // Already fetched this transaction
                rec = jobAuditArchivePersistor.findById(p_conn, fileRec.getJobAuditId());
                if (rec != null)
                {
                    loadTransactionDetails(rec, p_conn, true);
                    if (matchesAllTransactionFilters(rec, p_filters))
                    {
                        p_transactions.add(rec);
                        p_trailIDs.add(rec.getId());
                    }
                }
            } // End for j = file records
        } // End for filters
    } // END OF collectTransactionsByFilter()

    // ************************************************************************
    // collectTransactionsByList
    //
    /**
     * This method looks up the job records matching each transaction filter. Matching records
     * are added to <i>p_transactions</i>, and their Ids to <i>p_trailIDs</i>.
     * 
     * @param p_conn -
     *            is the Connection instance currently in use
     * @param p_filters -
     *            contains the list of filters to be applied
     * @param p_includeArchive -
     *            if true, the data is also pulled from archived DB tables
     * @param p_transactions -
     *            list receiving the matching records
     * @param p_trailIDs -
     *            Ids of the records already fetched
     * @throws SQLException
     */
    // ************************************************************************
    private void collectTransactionsByList(Connection p_conn, List p_filters,
            boolean p_includeArchive, List p_transactions, List p_trailIDs)
            throws SQLException
    {
        for (Iterator i = p_filters.iterator(); i.hasNext();)
        {
            TransactionFilter filter = (TransactionFilter) i.next();
            List recs;

            // Fetch live records
            recs = jobAuditPersistor.findByCriteria(p_conn, filter);
            for (Iterator j = recs.iterator(); j.hasNext();)
            {
                AuditRecord rec = (AuditRecord) j.next();
                // Records already added by an earlier filter, or by the live pass, are skipped
                // before their file records are loaded.
                if (p_trailIDs.contains(rec.getId()))
                    continue;

                loadTransactionDetails(rec, p_conn, false);
                if (matchesAllTransactionFilters(rec, p_filters))
                {
                    p_transactions.add(rec);
                    p_trailIDs.add(rec.getId());
                }
            }

            if (!p_includeArchive)
                continue;

            // Fetch archived records
            recs = jobAuditArchivePersistor.findByCriteria(p_conn, filter);
            for (Iterator j = recs.iterator(); j.hasNext();)
            {
                AuditRecord rec = (AuditRecord) j.next();
                if (p_trailIDs.contains(rec.getId()))
                    continue;

                // Archived summaries take their file records from the archive table.
                loadTransactionDetails(rec, p_conn, true);
                if (matchesAllTransactionFilters(rec, p_filters))
                {
                    p_transactions.add(rec);
                    p_trailIDs.add(rec.getId());
                }
            }
        } // End for filters
    }// END OF collectTransactionsByList()

    // ************************************************************************
    // matchesAllTransactionFilters
    //
    /**
     * Checks whether the given record passes every filter in the list.
     * 
     * @param p_record -
     *            is the record to check
     * @param p_filters -
     *            list of TransactionFilter objects to apply
     * @see diplomat.server.db.audit.AuditStore#getTransactions
     */
    // ************************************************************************
    private boolean matchesAllTransactionFilters(AuditRecord p_record, List p_filters)
    {
        // Filters are combined with AND; an empty list matches every record.
        for (Iterator i = p_filters.iterator(); i.hasNext();)
        {
            TransactionFilter filter = (TransactionFilter) i.next();
            if (!filter.matches(p_record))
                return false;
        }
        return true;
    }// END OF matchesAllTransactionFilters()

    // ************************************************************************
    // matchesAllActivityFilters
    //
    /**
     * Checks whether the given activity record passes every filter in the list.
     * 
     * @param p_activity -
     *            is the instance of UserActivity object
     * @param p_filters
     *            - list of ActivityFilter objects to be tested
     * @return the true or false based on the results of the check
     * 
     */
    // ************************************************************************
    private boolean matchesAllActivityFilters(UserActivity p_activity, List p_filters)
    {
        for (Iterator i = p_filters.iterator(); i.hasNext();)
        {
            ActivityFilter filter = (ActivityFilter) i.next();
            if (!filter.matches(p_activity))
                return false;
        }
        return true;
    }// END OF matchesAllActivityFilters()

    // ************************************************************************
    // readVersion
    //
    /**
     * This method is used to fetch the DB version
     * 
     * @return version string
     * @throws SQLException
     */
    // ************************************************************************
    private String readVersion() throws SQLException
    {
        SqlSession session = openConnection();
        Connection db = session.getConnection();
        try
        {
            // Null means no version row is stored; initialize then writes the trial version.
            String ver = versionPersistor.getVersion(db);
            session.commit();
            return ver;
        }
        catch (SQLException e)
        {
            session.rollback();
            throw (SQLException) e.fillInStackTrace();
        }
    } // END OF readVersion()

    // ************************************************************************
    // listTableNames
    //
    /**
     * This method is used to return a List of the table names found in the Audit DB.
     * 
     * @throws SQLException
     * 
     * @return List of tables.
     * 
     */
    // ************************************************************************
    private List listTableNames() throws SQLException
    {
        SqlSession session = openConnection();
        Connection db = session.getConnection();
        PreparedStatement stmt = null;
        List names = new ArrayList();
        try
        {
            // The setting decides both the query and the column read below; both must stay in
            // step.
            if (dbSettings.usesInformationSchema())
                stmt = db.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.TABLES");
            else
                stmt = db.prepareStatement("SHOW TABLES");

            ResultSet rs = stmt.executeQuery();

            while (rs.next())
            {
                // In INFORMATION_SCHEMA.TABLES the third column is TABLE_NAME; SHOW TABLES returns
                // the name in its only column.
                names.add((dbSettings.usesInformationSchema()) ? rs.getString(3) : rs.getString(1));
            }
            rs.close();
            session.commit();
        }
        catch (SQLException e)
        {
            session.rollback();
            throw (SQLException) e.fillInStackTrace();
        }
        finally
        {
            // Closing the statement also closes its result set, which covers the error path, where
            // rs.close() is not reached.
            if (stmt != null)
                stmt.close();
        }
        return names;
    } // END OF listTableNames()

    // ************************************************************************
    // logActivityTruncations
    //
    /**
     * This method logs a warning for each truncated field of a user activity.
     * 
     * @param act -
     *            is the UserActivity instance object
     * @param errs -
     *            is the error list
     * 
     */
    // ************************************************************************
    private void logActivityTruncations(UserActivity act, List errs)
    {
        FieldTruncation err;
        String txt;
        for (Iterator i = errs.iterator(); i.hasNext();)
        {
            err = (FieldTruncation) i.next();
            txt = "Truncation of USER ACTIVITY field\n\tField name - " + err.getFieldName()
                    + "\n" + "\tOriginal value - " + err.getOriginalValue() + "\n"
                    + "\tTruncated value - " + err.getTruncatedValue();
            // Each warning carries the sequence number assigned in addUserActivity, so it can be
            // matched to the stored row.
            Logger.warn("UserActivity sequence # " + act.getSequenceNumber() + ": " + txt);
        }
    }// END OF logActivityTruncations()

    // ************************************************************************
    // logTransactionTruncations
    //
    /**
     * This method logs a warning for each truncated field of a transaction; if a
     * <i>Transaction</i> instance <i>p_job</i> is given, the message is also recorded on it.
     * 
     * @param p_record -
     *            is the AuditRecord instance table
     * @param errs -
     *            is the error list containing the truncated field values
     * @param p_job -
     *            is the transaction to record the messages on, or null
     */
    // ************************************************************************
    private void logTransactionTruncations(AuditRecord p_record, List errs, Transaction p_job)
    {
        FieldTruncation err;
        String txt;
        for (Iterator i = errs.iterator(); i.hasNext();)
        {
            err = (FieldTruncation) i.next();
            txt = "Truncation of audit trail field\n\tField name - " + err.getFieldName()
                    + "\n" + "\tOriginal value - " + err.getOriginalValue() + "\n"
                    + "\tTruncated value - " + err.getTruncatedValue();
            Logger.warn("Transaction \"" + p_record.getName() + "\": " + txt);
            // The transaction receives the message without the transaction-name prefix. A null
            // p_job means the warnings are only logged.
            if (p_job != null)
                p_job.recordError(txt);
        }
    } // END OF logTransactionTruncations()

    // ************************************************************************
    // setTrialVersion
    //
    /**
     * Stores the trial version as the Audit DB version.
     * 
     * @throws SQLException
     */
    // ************************************************************************
    private void setTrialVersion() throws SQLException
    {
        SqlSession session = openConnection();
        Connection db = session.getConnection();
        try
        {
            // The same version text appears three times here; all three must stay in step.
            versionPersistor.insertVersion(db, "Trial 6.0");
            session.commit();
            // The field is set only after the commit, so a failed insert leaves the version null.
            version = "Trial 6.0";
            Logger.info("Version set to Trial 6.0 in DB " + dbSettings.getDatabaseName());
        }
        catch (SQLException e)
        {
            session.rollback();
            throw (SQLException) e.fillInStackTrace();
        }
    } // END OF setTrialVersion()

}
