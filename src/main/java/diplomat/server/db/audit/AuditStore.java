package diplomat.server.db.audit;

import diplomat.common.AuditDbType;
import diplomat.common.AuditRecord;
import diplomat.common.DbSettings;
import diplomat.common.ServerException;
import diplomat.common.UserActivity;
import diplomat.server.job.Transaction;

import java.util.Date;
import java.util.List;

/**
 * A store of the audit trail (job and file records) and of the user activities, with their archive.
 */
public abstract class AuditStore
{
    /**
     * Returns the kind of store, SQL or XML.
     */
    public abstract AuditDbType getStorageType();

    /**
     * Returns the version of the opened store; set by initialize.
     */
    public abstract String getVersion();

    /**
     * Opens the store, creating what is missing, and reads its version.
     */
    public abstract void initialize(DbSettings settings) throws ServerException;

    /**
     * Stores the given version string as the store's version.
     */
    public abstract void setVersion(String version) throws ServerException;

    /**
     * Releases what the store holds open.
     */
    public abstract void release();

    /**
     * Moves the job records with the given ids, and their file records, to the archive.
     */
    public abstract void archiveRecords(List ids) throws ServerException;

    /**
     * Returns the ids of the live job records started at or before the given date.
     */
    public abstract List getRecordsBefore(Date date) throws ServerException;

    /**
     * Returns the job records matching all the filters, optionally from the archive as well.
     */
    public abstract List getTransactions(List filters, boolean includeArchive) throws ServerException;

    /**
     * Returns the number of live job records.
     */
    public abstract int getJobAuditCount() throws ServerException;

    /**
     * Returns the number of archived job records.
     */
    public abstract int getJobAuditArchiveCount() throws ServerException;

    /**
     * Returns the start time of the oldest live job record, or null if there is none.
     */
    public abstract Date getJobAuditDate() throws ServerException;

    /**
     * Returns the start time of the oldest archived job record, or null if there is none.
     */
    public abstract Date getJobAuditArchiveDate() throws ServerException;

    /**
     * Returns the start time of the newest live job record, or null if there is none.
     */
    public abstract Date getNewestJobAuditDate() throws ServerException;

    /**
     * Adds a job record with its file records; truncations are reported to the transaction, if given.
     */
    public abstract void addTransaction(AuditRecord record, Transaction transaction)
            throws ServerException;

    /**
     * Returns the live job record with the given id and its file records, or null.
     */
    public abstract AuditRecord getTransaction(String id) throws ServerException;

    /**
     * Rewrites the given live job record.
     */
    public abstract void updateTransaction(AuditRecord record) throws ServerException;

    /**
     * Moves the user activities with the given sequence numbers to the archive.
     */
    public abstract void archiveUserActivities(List sequenceNumbers) throws ServerException;

    /**
     * Returns the sequence numbers of the live user activities made at or before the given date.
     */
    public abstract List getUserActivitiesBefore(Date date) throws ServerException;

    /**
     * Returns the user activities matching all the filters, optionally from the archive as well.
     */
    public abstract List getUserActivities(List filters, boolean includeArchive) throws ServerException;

    /**
     * Adds a user activity, giving it the next sequence number; true when it was stored.
     */
    public abstract boolean addUserActivity(UserActivity activity) throws ServerException;
}
