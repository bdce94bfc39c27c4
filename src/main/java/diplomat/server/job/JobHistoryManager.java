package diplomat.server.job;

import diplomat.common.DatabaseType;
import diplomat.common.DbSettings;
import diplomat.common.JobHistoryRecord;
import diplomat.common.ServerException;
import diplomat.server.db.jobHistory.JobHistoryDb;
import diplomat.server.db.jobHistory.derby.DerbyJobHistoryDb;
import diplomat.server.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The job history of the server: jobs write their records through it and the status report reads
 * the latest ones, all kept in the Derby job history database.
 */
public class JobHistoryManager {

    private static JobHistoryManager instance = null;

    /**
     * Null when the job history database could not be opened; every call then fails.
     */
    private JobHistoryDb database;

    /**
     * Sequences of the records already moved to the completed tables, so that a second final
     * write (terminate, then finish) updates the completed row instead of adding another.
     */
    private final Set savedSequences = Collections.newSetFromMap(new LinkedHashMap() {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 1000;
        }
    });

    /**
     * The thread the updates run on. A cancel interrupts the job's thread at any moment, and Derby
     * closes the connection of a call made on an interrupted thread, so no job writes its record
     * on its own thread.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Job history writer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Opens the job history database. The datastore must already be open, since it sets the
     * Derby home that the job history database lives in.
     */
    private JobHistoryManager() {
        try {
            JobHistoryDb db = new DerbyJobHistoryDb();
            db.initialize(new DbSettings(DatabaseType.JDB));
            database = db;
            Logger.info("Job history database opened, version " + db.getVersion());
        } catch (ServerException e) {
            Logger.error("Error opening the job history database", e);
        }
    }

    /**
     * The first call opens the database; when that fails, later calls try again.
     */
    public static synchronized JobHistoryManager getInstance() {
        if (instance == null || instance.database == null)
            instance = new JobHistoryManager();
        return instance;
    }

    /**
     * Stores the record of a job that has not started yet, giving it its sequence.
     */
    public void insert(JobHistoryRecord record) throws ServerException {
        getDatabase().insertTransaction(record);
    }

    /**
     * Writes the job's current state. With isFinal the record leaves the in-process tables for the
     * completed and most recent ones; the reason only tells, in the debug log, what changed. The
     * write runs on the writer thread, and an interrupt of the caller while it waits is kept for
     * after the write.
     */
    public void update(JobHistoryRecord record, boolean isFinal, int reason) throws ServerException {
        Future write = writer.submit(() -> {
            write(record, isFinal, reason);
            return null;
        });
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    write.get();
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof ServerException)
                        throw (ServerException) e.getCause();
                    throw new ServerException("Error writing the job history", e.getCause());
                }
            }
        } finally {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    private void write(JobHistoryRecord record, boolean isFinal, int reason) throws ServerException {
        JobHistoryDb db = getDatabase();
        Logger.trace("Job history update of transaction \"" + record.getTransactionId() +
                "\" (reason " + reason + (isFinal ? ", final)" : ")"));
        String sequence = record.getSequence();
        if (sequence == null || sequence.length() == 0) {
            // The insert failed, so there is no in-process row to update.
            if (!isFinal)
                return;
        }
        if (isFinal && sequence != null && savedSequences.contains(sequence)) {
            db.updateCompleted(record);
            return;
        }
        db.saveTransaction(record, isFinal);
        if (isFinal)
            savedSequences.add(record.getSequence());
    }

    /**
     * The latest record of every transaction in the history: its last completed job, followed by
     * any job still in process, so that a caller keeping the last one per id sees a running job
     * before the one it follows.
     */
    public List getAllRecords() throws ServerException {
        JobHistoryDb db = getDatabase();
        List records = new ArrayList();
        Set seen = new java.util.HashSet();
        for (Iterator iter = db.getAllTransactionIds().iterator(); iter.hasNext(); ) {
            String id = (String) iter.next();
            if (id == null || !seen.add(id))
                continue;
            JobHistoryRecord record = db.getMostRecentTransaction(id);
            if (record != null)
                records.add(record);
        }
        List inProcess = db.getInProcessTransactions();
        if (inProcess != null)
            records.addAll(inProcess);
        return records;
    }

    /**
     * The last completed job of the transaction, or null when it has none.
     */
    public JobHistoryRecord getRecord(String transactionId) throws ServerException {
        return getDatabase().getMostRecentTransaction(transactionId);
    }

    /**
     * The jobs that have not ended yet, with their files.
     */
    public List getInProcessRecords() throws ServerException {
        return getDatabase().getInProcessTransactions();
    }

    /**
     * Every completed job of the transaction still in the history, with its files.
     */
    public List getCompletedRecords(String transactionId) throws ServerException {
        return getDatabase().getCompletedTransactions(transactionId);
    }

    /**
     * Removes the completed jobs that started at or before the date, with their files, giving how
     * many were removed; the most recent job of each transaction stays.
     */
    public int purge(Date startedBy) throws ServerException {
        return getDatabase().deleteCompletedOlderThan(startedBy);
    }

    /**
     * Shuts the job history database down, as the server stops.
     */
    public void shutdown() {
        if (database != null)
            database.shutdown();
    }

    private JobHistoryDb getDatabase() throws ServerException {
        if (database == null)
            throw new ServerException("The job history database is not open");
        return database;
    }
}
