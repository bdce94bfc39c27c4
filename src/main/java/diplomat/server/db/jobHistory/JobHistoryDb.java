package diplomat.server.db.jobHistory;

import diplomat.common.JobHistoryRecord;
import diplomat.common.ServerException;
import diplomat.server.db.DatastoreBase;

import java.util.Date;
import java.util.List;

/**
 * The job history store: in-process, completed and most recent job records with their files.
 */
public abstract class JobHistoryDb implements DatastoreBase {

    /**
     * Removes every completed, in-process and most-recent record of the transaction.
     */
    public abstract void deleteTransaction(String transactionId) throws ServerException;

    /**
     * The completed records of the transaction followed by its in-process ones, each with its files.
     */
    public abstract List getTransactions(String transactionId) throws ServerException;

    public abstract List getAllTransactionIds() throws ServerException;

    /**
     * With completedTransferAreSaved false the in-process record is updated; with true it moves to
     * the completed and most-recent records.
     */
    public abstract void saveTransaction(JobHistoryRecord record, boolean completedTransferAreSaved)
        throws ServerException;

    /**
     * Removes the completed record of the given sequence and its files.
     */
    public abstract void deleteCompleted(String sequence) throws ServerException;

    /**
     * Removes the completed records that started at or before the date; returns how many.
     */
    public abstract int deleteCompletedOlderThan(Date date) throws ServerException;

    public abstract List getCompletedTransactions(String transactionId) throws ServerException;

    /**
     * The last completed record of the transaction, or null when it never completed.
     */
    public abstract JobHistoryRecord getMostRecentTransaction(String transactionId) throws ServerException;

    public abstract int getCompletedCount() throws ServerException;

    public abstract void updateCompleted(JobHistoryRecord record) throws ServerException;

    public abstract void deleteInProcess(JobHistoryRecord record) throws ServerException;

    public abstract List getInProcessTransactions() throws ServerException;

    /**
     * Stores a new in-process record and its files, giving it the next sequence.
     */
    public abstract void insertTransaction(JobHistoryRecord record) throws ServerException;
}
