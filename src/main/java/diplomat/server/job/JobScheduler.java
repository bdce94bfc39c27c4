package diplomat.server.job;

import diplomat.common.JobStatus;
import diplomat.model.TransactionSummary;
import diplomat.common.Partner;
import diplomat.common.FileSpecBase;
import diplomat.common.ActionType;
import diplomat.model.SuspensionStatus;
import diplomat.common.SecretKey;
import diplomat.common.SshKey;
import diplomat.common.FeatureFlag;
import diplomat.model.Direction;
import diplomat.common.ManagedCertificate;
import diplomat.model.SuspensionState;
import diplomat.common.Requester;
import diplomat.model.FileSpec;
import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.model.ActivityCategory;
import diplomat.model.SuspensionReport;
import diplomat.common.PgpKey;
import diplomat.common.JobHistoryRecord;
import diplomat.model.JobCompletionStatus;
import diplomat.common.KeyReference;
import diplomat.model.SuspensionSummary;
import diplomat.model.ConnectionConfig;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.model.errors.InvalidPasswordException;
import diplomat.model.errors.TransactionSuspendedException;
import diplomat.server.BackupService;
import diplomat.server.ServerState;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.log.Logger;
import diplomat.server.managers.ActivityManager;
import diplomat.server.managers.CacheManager;
import diplomat.server.managers.CertificateManager;
import diplomat.server.managers.OpenPgpKeyManager;
import diplomat.server.managers.PartnerManager;
import diplomat.server.managers.SshKeyManager;
import diplomat.server.managers.TransactionManager;
import diplomat.server.scheduler.TransactionScheduler;
import diplomat.server.validation.TransactionValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The JobScheduler class manages all the currently scheduled Jobs, keyed by Transaction ID, together with the
 * suspension state of transactions, partners, keys and certificates.
 */
public class JobScheduler {
    /**
     * The local singleton instance of the JobScheduler class
     */
    private static JobScheduler instance = null;

    /**
     * The map of keys to <tt>TransactionScheduler</tt> objects, representing all of the schedules that are active in the Server 
     */
    private Map jobs = null;
    
    /**
     * The current suspension state object for jobs
     */
    private SuspensionState suspension = null;
    
    /**
     * The instance of the datastore used to support JobScheduler processing
     */
    private static TransactionDatastore database = null;
    
    /**
     * The instance of the JobHistoryManager used to support Transaction status updates
     */
    private static JobHistoryManager historyManager = null;
    
    /**
     * The instance of the OpenPgpKeyManager used to support JobScheduler processing
     */
    private static OpenPgpKeyManager pgpKeyManager = null;
    
    /**
     * The instance of the CacheManager used to support JobScheduler processing
     */
    private static CacheManager featureFlags = null;
    
    /**
     * The instance of the PartnerManager used to support JobScheduler processing
     */
    private static PartnerManager partnerManager = null;
    
    /**
     * The instance of the SshKeyManager used to support JobScheduler processing
     */
    private static SshKeyManager sshKeyManager = null;
    
    /**
     * The instance of the CertificateManager used to support JobScheduler processing
     */
    private static CertificateManager certificateManager = null;

    /**
     * The instance of the TransactionManager used to support JobScheduler processing
     */
    private static TransactionManager transactionManager = null;

    /**
     * The instance of the ActivityManager used to support JobScheduler processing
     */
    private static ActivityManager activityManager = null;

    /**
     * Create a new JobScheduler instance.  The constructor is private because the class is a singleton.
     */
    private JobScheduler() {
        // Iterating this synchronized map requires holding its lock, which is why every loop over
        // jobs.values() below runs inside synchronized (jobs).
        jobs = Collections.synchronizedMap(new Hashtable());
        suspension = new SuspensionState();
    }

    /**
     * Build or return an instance of this class, enforcing the singleton pattern
     */
    public static JobScheduler getInstance() {
        // Lazy creation without a lock: two threads calling this at the same moment can each build
        // an instance.
        if (instance == null)
            instance = new JobScheduler();
        return instance;
    }

    /**
     * Return an instance of this class or NULL (if not existing), enforcing the singleton pattern
     */
    public static JobScheduler peekInstance() {
        // Unlike getInstance, this never creates the singleton, so callers must handle null.
        return instance;
    }
    
    /**
     * Reports whether any schedule has a running job; the loop stops at the first one found.
     */
    public boolean hasActiveJobs() {
        boolean isActive = false;
        synchronized (jobs) {
            Iterator iter = jobs.values().iterator();
            while (iter.hasNext() && !isActive) {
                TransactionScheduler job = (TransactionScheduler)iter.next();
                if (job.hasRunningJob())
                    isActive = true;
            }
        }
        return isActive;        
    }

    /**
     * Set the suspended state of the Job associated with the Transaction identified by the supplied ID parameter.  If
     * the suspended parameter is <b>TRUE</b>, the current job for the Transaction is <i>terminated</i>; if it is
     * <b>FALSE</b>, the job for the Transaction is <i>cancelled</i>.
     */    
    public void setJobSuspended(String transactionId, boolean suspend) throws ServerException {
        // Throws when no schedule is registered; with suspend TRUE the job is terminated,
        // otherwise it is cancelled.
        TransactionScheduler job = findJob(transactionId);
        if (job != null) {
            if (suspend)  
                job.terminateJob();
            else
                job.cancelJob();
        } else
            throw new ServerException("Job not found for Transaction ID: " + transactionId);
    }

    /**
     * Cancel and remove all scheduled jobs from the current JobScheduler instance, clearing the suspension state
     * when job suspension is enabled.
     */
    public void clearJobs() {
        // Every job is cancelled while the old map's lock is held; the map is then replaced, not
        // cleared.
        synchronized (jobs) {
            for (Iterator iter = jobs.values().iterator(); iter.hasNext(); ) {
                TransactionScheduler job = (TransactionScheduler)iter.next();
                job.cancel();
            }
            jobs = Collections.synchronizedMap(new Hashtable());
        }
        // The in-memory suspension state is only cleared when JOB_SUSPENSION is enabled; the
        // persisted state is not rewritten here.
        if (featureFlags.isEnabled(FeatureFlag.JOB_SUSPENSION))
            suspension.clear();
    }
    
    /**
     * Only schedules with a running job are terminated; idle schedules stay registered.
     */
    public void terminateRunningJobs() {
        // Walk all jobs and terminate the ones that are currently running...
        synchronized (jobs) {
            for (Iterator iter = jobs.values().iterator(); iter.hasNext(); ) {
                TransactionScheduler job = (TransactionScheduler)iter.next();
                if (job.hasRunningJob())
                    job.terminateJob();
            }
        }
    }
    
    public JobCompletionStatus getJobCompletionStatus(String transactionId, boolean logRequest) throws ServerException {
        TransactionScheduler job = findJob(transactionId);
        if (job != null) {
            JobCompletionStatus status = job.getJobStatus();
            // A registered job whose status is null is reported the same way as a missing job.
            if (status != null) {
                if (logRequest)
                    Logger.info("ScriptingRequest - Transaction \"" + transactionId + "\": " +
                        "Job Completion Status = " + status.toString());
                return status;
            }
        }
        throw new ServerException("Job not found for Transaction ID: " + transactionId);
    }

    public JobStatus getJobStatus(String transactionId, boolean logRequest) throws ServerException {
        TransactionScheduler job = findJob(transactionId);
        if (job != null) {
            JobStatus status = job.getJobState();
            // A null state is treated as "not found", the same as a missing job.
            if (status != null) {
            	if (logRequest)
            			Logger.info("ScriptingRequest - Transaction \"" + transactionId + "\": " +
            				"Job Status = " + status.toString());
                return status;
            }
        }
        throw new ServerException("Job not found for Transaction ID: " + transactionId);
    }
    
    public String getJobMessage(String transactionId) throws ServerException {
        TransactionScheduler job = findJob(transactionId);
        if (job != null) {
            // The job's report text is what is returned as the message; a null text raises the
            // same "not found" error.
            String message = job.getJobReportText();
            if (message != null)
                return message;
        }
        throw new ServerException("Job not found for Transaction ID: " + transactionId);
    }
    
    /**
     * Returns the IDs of running jobs, quoted and joined by "; ", e.g. running A and B give "A";
     * "B" (each in double quotes). Returns an empty string when none run. Order follows Hashtable
     * iteration.
     */
    public String getActiveJobNames() {
        StringBuffer transactions = new StringBuffer();
        synchronized (jobs) {
            for (Iterator iter = jobs.values().iterator(); iter.hasNext(); ) {
                TransactionScheduler job = (TransactionScheduler)iter.next();
                if (job.hasRunningJob()) {
                    if (transactions.length() > 0)
                        transactions.append("; ");
                    transactions.append("\"" + job.getTransaction().getId() + "\"");
                }
            }
        }
        return transactions.toString();
    }
    /**
     * Same lookup as findJob; returns null when the transaction has no schedule.
     */
    public TransactionScheduler getJob(String id) {
        return (TransactionScheduler)jobs.get(id);
    }
   
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Start of Suspension Membership Implementation
    /////////////////////////////////////////////////////////////////////////////////////////////
    public SuspensionSummary getSuspensionSummary() {
        // First, setup the iterator objects and summary response...
        Iterator iter = null;
        // Global status precedence: DB_MERGE over ALL over PARTIAL (inbound). Outbound and
        // critical audit are reported separately, so several can be set together.
        SuspensionSummary results = new SuspensionSummary();

        // Build the Global fields of the Response...
        if (suspension.isDbMergeSuspended())
            results.setGlobalStatus(SuspensionStatus.DB_MERGE);
        else if (suspension.isAllSuspended())
            results.setGlobalStatus(SuspensionStatus.ALL);
        else if (suspension.isInboundSuspended())
            results.setGlobalStatus(SuspensionStatus.PARTIAL);
        if (suspension.isOutboundSuspended())
            results.setOutboundStatus(SuspensionStatus.PARTIAL);
        if (suspension.isCriticalAuditSuspended())
            results.setCriticalAuditStatus(SuspensionStatus.PARTIAL);
        
        // Iterate and add PGP Keys...
        List pgpKeys = pgpKeyManager.getAllKeys();
        for (iter = pgpKeys.iterator(); iter.hasNext(); ) {
            PgpKey key = (PgpKey)iter.next();
            results.setEntityStatus(new CertificateInfo(key), 
                                    suspension.isSuspended(key) ? SuspensionStatus.SUSPENDED : SuspensionStatus.ACTIVE);
        }
        
        // Iterate and add Partners...
        List partners = partnerManager.getPartners();
        for (iter = partners.iterator(); iter.hasNext(); ) {
            Partner partner = (Partner)iter.next();
            // Internal partners are never listed in the summary.
            if (!partner.isInternal()) {
                results.setEntityStatus(new CertificateInfo(partner), 
                                        suspension.isSuspended(partner) ? SuspensionStatus.SUSPENDED : SuspensionStatus.ACTIVE);
            }
        }
 
        // Iterate and add SSH Keys...
        List keys = sshKeyManager.getAllKeys();
        for (iter = keys.iterator(); iter.hasNext(); ) {
            SshKey key = (SshKey)iter.next();
            results.setEntityStatus(new CertificateInfo(key), 
                                    suspension.isSuspended(key) ? SuspensionStatus.SUSPENDED : SuspensionStatus.ACTIVE);
        }
 
        // Iterate and add Certificates...
        List certs = certificateManager.getCertificates();
        for (iter = certs.iterator(); iter.hasNext(); ) {
            ManagedCertificate cert = (ManagedCertificate)iter.next();   
            results.setEntityStatus(new CertificateInfo(cert), 
                                    suspension.isSuspended(cert) ? SuspensionStatus.SUSPENDED : SuspensionStatus.ACTIVE);
        }
 
        // Iterate and add Transactions...
        List trxns = transactionManager.getTransactions();
        for (iter = trxns.iterator(); iter.hasNext(); ) {
            KeyReference trxn = (KeyReference)iter.next();
            // Transactions use the derived state rather than a plain SUSPENDED/ACTIVE flag, so a
            // blocked transaction shows as BLOCKED.
            results.setEntityStatus(new CertificateInfo(trxn), getTransactionSuspensionState(trxn));
        }

        return results;
    }

    /**
     * Checks run in priority order and the first match wins: own suspension, then blocking, then
     * third-party, then scripted; NONE when none apply.
     */
    public SuspensionStatus getTransactionSuspensionState(KeyReference transaction) {
        // First, setup the return value and working reference...
        SuspensionStatus status = SuspensionStatus.NONE;
        
        // Then, identify the current state of the transaction (in priority order)
        if (suspension.isSuspended(transaction))
            status = SuspensionStatus.TRANSACTION_SUSPENDED;
        else if (isTransactionBlocked(transaction))
            status = SuspensionStatus.BLOCKED;
        else 
        if (transaction.getSettings().allowsThirdParty())
            status = SuspensionStatus.THIRD_PARTY_ALLOWED;
        else
        if (transaction.getSettings().isScripted())
            status = SuspensionStatus.SCRIPTED_ONLY;
        return status;
    }
    
    /**
     * Iterate over the configured transactions and put their suspension state, next run and latest history record
     * into a summary response.
     */
    public SuspensionReport buildStatusReport(Date currentTime) throws ServerException {
        // First, setup the response object...
        SuspensionReport results = new SuspensionReport();
        
        // Second, return a disabled report while the datastore is busy...
        if (database.isBusy()) 
            results.setDisabled(true);
        else {
            // Next, capture the latest history records from the datastore and build a map for fast lookup
            Map mostRecent = new Hashtable();
            // When several records share a transaction ID, the one latest in the list wins,
            // because put overwrites.
            List records = historyManager.getAllRecords();
            for (Iterator iter = records.iterator(); iter.hasNext(); ) {
                JobHistoryRecord history = (JobHistoryRecord)iter.next();
                mostRecent.put(history.getTransactionId(), history);
            }
            
            // Now, grab all the transactions currently configured...
            List trxns = transactionManager.getTransactions();

            // Now, iterate the transactions and build the response...
            for (Iterator iter = trxns.iterator(); iter.hasNext(); ) {
                // First, capture the transaction and the history record associated with it...
                KeyReference trxn = (KeyReference)iter.next();
                // Per-transaction lookup that is used for the direction summary and as the
                // fallback history record.
                JobHistoryRecord lastCompleted = historyManager.getRecord(trxn.getId());

                // Second, add the direction summary only if there was a history record...
                if (lastCompleted != null) {
                    // Only transactions with a history record contribute to the direction summary.
                    results.addDirectionEntry(trxn.getDirection(), lastCompleted.getStatus());
                }
                
                // Once that's complete, build the entry for the transaction and add it to the overall response...
                TransactionSummary entry = new TransactionSummary(trxn);
                entry.setStatus(getTransactionSuspensionState(trxn));
                
                // If the job scheduler shows a record...
                TransactionScheduler job = getJob(trxn.getId());
                if (job != null) {
                    // Transactions without a schedule have no next run set.
                    entry.setNextRun(job.getNextRun());
                }
                // The record from the full list takes precedence; the per-ID lookup is used only
                // when the list has none for this ID.
                JobHistoryRecord history = (JobHistoryRecord)mostRecent.get(trxn.getId());
                if (history != null)
                    entry.setHistoryRecord(history);
                else if (lastCompleted != null)
                    entry.setHistoryRecord(lastCompleted);
                
                results.addEntry(entry);
            }
        }
        
        return results;
    }

    /**
     * Load the job suspension state persisted in the database into local memory when job suspension is enabled.
     */
    public synchronized void initializeJobStatuses() {
        // Only when the feature is currently enabled...
        if (featureFlags.isEnabled(FeatureFlag.JOB_SUSPENSION)) {
            // Retrieve the instance of the database and use it to initialize the job suspension...
            try {
                // On failure the previous state, initially the empty one from the constructor,
                // stays in use.
                suspension = database.getDatastore().loadSuspensionState();
                Logger.info("Job Statuses initialized");
            } catch (ServerException e) {
                Logger.error("Error initializing job statuses", e);
            }
        }
    }

    /**
     * Initialize the local class instances of the datastore, history store and managers used by the JobScheduler.
     */
    public static synchronized void initializeManagers() {
        // Must run before any method that uses these static references; until then they are null
        // and those methods throw NullPointerException.
        database = TransactionDatastore.getInstance();
        historyManager = JobHistoryManager.getInstance(); 
        pgpKeyManager = OpenPgpKeyManager.getInstance();
        featureFlags = CacheManager.getInstance();
        partnerManager = PartnerManager.getInstance();
        sshKeyManager = SshKeyManager.getInstance();
        certificateManager = CertificateManager.getInstance();
        transactionManager = TransactionManager.getInstance();
        activityManager = ActivityManager.getInstance();
    }
    
    /**
     * Interrupt every job that is currently running
     */
    public void abortRunningJobs() {
        // Interrupts running jobs; schedules stay registered and idle ones are untouched.
        synchronized (jobs) {
            for (Iterator iterator = jobs.values().iterator(); iterator.hasNext(); ) {
                TransactionScheduler scheduler = (TransactionScheduler)iterator.next();
                if (scheduler.hasRunningJob())
                    scheduler.interruptJob();
            }
        }
    }

    /**
     * Attempt to retrieve a job from the JobScheduler using the string supplied and determine if that job currently
     * has a running status prior to returning.  If no job can be retrieved with the associated ID, a false state shall
     * be returned.
     */
    public boolean isJobRunning(String transactionID) {
        // A missing schedule counts as not running rather than raising an error.
        TransactionScheduler job = findJob(transactionID);
        return (job != null && job.hasRunningJob());
    }

    /* -----------------------------------------------------------------------------------------------------------
     * Public Database Merge/Restore Methods (these methods stop and start transactions and jobs)
     * -----------------------------------------------------------------------------------------------------------*/

    /**
     * Setup the current datastore instance for beginning a merge by flushing the server state and <i>suspending
     * jobs and transactions</i> on the local server instance.
     */
    public void beginDatabaseMerge(Requester requester) {
        // First, flush the server state...
        ServerState.getInstance().flush();
        
        // Next, suspend all transactions...
        suspendDbMerge(requester);
    }
    
    /**
     * Suspend Job Scheduling for a database merge and hand the current server state to the backup service.
     */
    public void suspendDatabaseMergeWithBackup(Requester requester, boolean suspendTransactions) {
        // Suspend all transactions...
        suspendDbMerge(requester);
        
        // Next, back up the current server state...
        BackupService.getInstance().backup(ServerState.getInstance());
    }
    /**
     * Reset the currently scheduled jobs for daily or monthly recurrence.  Jobs that are on an alternate schedule 
     * (hourly, etc.) shall not be modified by this method.
     */
    public void rescheduleDailyAndMonthlyJobs() {
        // Hourly and other schedules are left as they are; only daily or monthly ones are
        // rescheduled.
        synchronized (jobs) {
            for (Iterator iterator = jobs.values().iterator(); iterator.hasNext(); ) {
                TransactionScheduler scheduler = (TransactionScheduler)iterator.next();
                if (scheduler.isDaily() || scheduler.isMonthly())
                    scheduler.reschedule();
            }
        }
    }

    /**
     * Run the transaction with the supplied ID immediately, returning the time the run was requested.
     */
    public Date runTransactionById(String transactionId, Requester requester) throws ServerException {
        // Throws for an unknown ID before any validation or scheduling happens.
        KeyReference transaction = transactionManager.getTransaction(transactionId);
        if (transaction == null)
            throw new ServerException("Transaction not found for id " + transactionId);
        return scheduleRunNow(transaction, requester);
    }

    /**
     * Update the supplied transaction in the TransactionManager and run it immediately.
     */
    public Date runTransaction(KeyReference transaction, Requester requester) throws ServerException {
        // The update comes first so the validation and run see the supplied settings.
        transactionManager.updateTransaction(transaction, requester);
        return scheduleRunNow(transaction, requester);
    }

    /**
     * Schedule a job requested by a 3rd party, validating that 3rd party scheduling is supported, that the
     * transaction allows it, that the supplied password matches (if one is required) and that the transaction is
     * not suspended.
     */
    public void runThirdPartyJob(FileSpec request) throws ServerException {
        // Checks run in a fixed order and each failure is logged before it is thrown: feature
        // flag, existence, third-party permission, password, suspension.
        String transactionId = request.getTransactionId();
        char[] password = request.getPassword();
        if (!featureFlags.isEnabled(FeatureFlag.THIRD_PARTY_SCHEDULING)) {
            Logger.warn("Transaction \"" + transactionId + "\": " +
                "Attempt to run 3rd party job but 3rd party scheduling is not supported.");
            throw new ServerException("Attempt to run 3rd party job for transaction " + transactionId +
                ". 3rd party scheduling not supported.");
        }
        KeyReference transaction = transactionManager.getTransaction(transactionId);
        if (transaction == null) {
            Logger.warn("Transaction \"" + transactionId + "\": " +
                "Attempt to run 3rd party job but transaction not found.");
            throw new ServerException("Attempt to run 3rd party job for transaction " + transactionId +
                ". Transaction not found.");
        }
        if (!transaction.getSettings().allowsThirdParty()) {
            Logger.warn("Transaction \"" + transactionId + "\": " +
                "Attempt to run 3rd party job but transaction does not allow 3rd party execution.");
            throw new ServerException("Transaction " + transactionId + " does not allow 3rd party execution");
        }
        if (transaction.getSettings().isPasswordProtected()) {
            // Arrays.equals compares contents and treats two null arrays as equal.
            if (!Arrays.equals(password, transaction.getSettings().getPassword())) {
                Logger.warn("Transaction \"" + transactionId + "\": " +
                    "Attempt to run 3rd party job without valid password.");
                throw new InvalidPasswordException("Supplied password is not valid");
            }
            // The request is marked authenticated only for password-protected transactions.
            request.setAuthenticated(true);
        }
        if (isTransactionSuspended(transaction)) {
            Logger.warn("Transaction \"" + transactionId + "\": " +
                "Attempt to run 3rd party job but transaction is suspended.");
            throw new TransactionSuspendedException("Transaction " + transactionId + " is suspended.");
        }
        TransactionScheduler job = findJob(transactionId);
        // An existing schedule is reused; otherwise one is created and registered so later lookups
        // find it.
        if (job == null) {
            job = new TransactionScheduler(transaction);
            jobs.put(transactionId, job);
        }
        Logger.info("Transaction \"" + transactionId + "\": " + "Being scheduled in '3rd Party' mode");
        job.runWith(request);
    }

    public void scheduleTransaction(KeyReference transaction) {
        // An offset of 0 schedules without shifting.
        scheduleTransactionWithOffset(transaction, 0);
    }

    /**
     * Replace any existing schedule of the transaction with a new one.
     */
    public void scheduleTransactionWithOffset(KeyReference transaction, int offset) {
        // The old schedule is cancelled before replacement so it cannot keep firing alongside the
        // new one.
        cancelJob(transaction.getId());
        jobs.put(transaction.getId(), new TransactionScheduler(transaction, offset));
    }

    /**
     * Stop the scheduler thread, cancel all jobs and persist the suspension state.
     */
    public void shutdown() {
        // The scheduler thread is stopped first so no new runs start while jobs are being
        // cancelled.
        TransactionScheduler.cancelAllTimers();
        Logger.info("Transaction scheduler thread terminated");
        synchronized (jobs) {
            for (Iterator iterator = jobs.values().iterator(); iterator.hasNext(); ) {
                TransactionScheduler scheduler = (TransactionScheduler)iterator.next();
                // Jobs are cancelled but left in the map.
                scheduler.cancel();
            }
        }
        // Saved last so the persisted state matches memory at shutdown.
        saveSuspensionState();
    }

    /**
     * Cancel the job of the supplied transaction and release its individual suspension.
     */
    public void removeTransaction(KeyReference transaction) {
        cancelJob(transaction.getId());
        releaseEntity(transaction);
    }

    /**
     * Replace legacy suspension keys prefixed with "Partner" or "Transaction" by keys prefixed with the current
     * entity type of the referenced partner or transaction.  Returns TRUE when any key was changed.
     */
    private boolean migrateSuspensionKeys() {
        boolean modified = false;
        
        // Iterates over a copy because the loop changes the suspended key set, which would
        // otherwise break iteration.
        for (String key : new ArrayList<String>(suspension.getSuspendedKeys())) {
            int indexOf = key.indexOf(":");
            // Keys without a colon, or with a type other than Partner or Transaction, are left
            // unchanged.
            if (indexOf != -1) {
                String type = key.substring(0, indexOf);
                // Split at the first colon, e.g. "Transaction:a:b" gives type "Transaction" and id
                // "a:b".
                String id = key.substring(indexOf + 1);
                if (!"Partner".equals(type) && !"Transaction".equals(type))
                    continue;
                modified = true;
                // The legacy key is always removed. It is re-added under the new prefix only when
                // the entity still exists, so keys of deleted entities are dropped.
                suspension.setKeySuspended(key, false);
                String entityType = getEntityTypeName(type, id);
                if (entityType != null) {
                    String newKey = entityType + ":" + id;
                    suspension.setKeySuspended(newKey, true);
                }
            }
        }
        return modified;
    }

    /**
     * Migrate the suspension keys and mark the suspension state as migrated to version 5, saving the state when
     * requested and anything changed.
     */
    public void migrateToVersion5(boolean save) {
        // Key migration runs every time, even after the V5 flag is set.
        boolean modified = migrateSuspensionKeys();
        
        if (!suspension.isV5Migrated()) {
            suspension.setV5Migrated(true);
            modified = true;
        }
        
        if (modified) {
            // The flag only controls saving; the log message is written whenever something
            // changed.
            if (save)
                saveSuspensionState();
            
            Logger.info("Job Suspension DB updated to V5.0");
        }
    }
    
    public void migrateToVersion4(boolean save) {
        // Runs only once per state because of the V4 flag set below.
        if (!suspension.isV4Migrated()) {
            // First, cache the suspended keys into a separate collection.
            HashSet transIds = new HashSet(suspension.getSuspendedKeys());            
            // Individual suspensions are cleared before the cached IDs are re-applied.
            suspension.clearTransactions();
            
            // Then re-add the suspension for each entity that can be found by one of the cached IDs...
            for (Iterator iterator = transIds.iterator(); iterator.hasNext(); ) {
                String transactionID = (String)iterator.next();
                
                // One ID can match several kinds of entity, and each match is suspended; IDs
                // matching none are dropped.
                KeyReference transaction = transactionManager.getTransaction(transactionID);
                if (transaction != null)
                    suspension.setSuspended(transaction, true);
                
                Partner partner = partnerManager.getPartner(transactionID);
                if (partner != null)
                    suspension.setSuspended(partner, true);
                
                PgpKey pgp = pgpKeyManager.getKey(transactionID);
                if (pgp != null)
                    suspension.setSuspended(pgp, true);
                
                SshKey key = sshKeyManager.getKey(transactionID);
                if (key != null)
                    suspension.setSuspended(key, true);
            }
            
            // Lastly, set the flag to true so that we do not execute this method again.
            suspension.setV4Migrated(true);
            
            if (save)
                saveSuspensionState();
            
            Logger.info("Job Suspension DB updated to V4.0");
        }
    }
    
    /* -----------------------------------------------------------------------------------------------------------
     * Public Job Scheduler Jobs Suspension/Release Methods
     * -----------------------------------------------------------------------------------------------------------*/
    
    public boolean isAnySuspended() {
        // Each global flag counts here on its own; single entity suspensions do not.
        return (suspension.isInboundSuspended() || suspension.isDbMergeSuspended() || suspension.isAllSuspended() ||
                suspension.isOutboundSuspended() || suspension.isCriticalAuditSuspended());
    }
    
    public boolean isAllTransactionsSuspended() {
        // Returns TRUE for an empty transaction list. The loop stops at the first transaction that
        // is neither suspended nor blocked.
        boolean isSuspended = true;
        
        List transactions = transactionManager.getTransactions();
        for (Iterator iterator = transactions.iterator(); iterator.hasNext() && isSuspended; ) {
            KeyReference transaction = (KeyReference)iterator.next();
            SuspensionStatus status = getTransactionSuspensionState(transaction);
            isSuspended = (status == SuspensionStatus.TRANSACTION_SUSPENDED || status == SuspensionStatus.BLOCKED);
        }
        return isSuspended;
    }
    
    /**
     * Release the <i>Critical Audit Transactions</i> suspension state immediately.
     */
    public void releaseCriticalAudit(Requester requester) {
        // Release the Critical Audit Transactions immediately...
        suspension.setCriticalAuditSuspended(false);
        // Saved before the activity is recorded; the activity is recorded even if the flag was
        // already clear.
        saveSuspensionState();
        notifySuspension("Critical Audit", requester, ActionType.RELEASE);
    }
    
    /**
     * Release the <i>Database Merge/Restore</i> suspension state immediately.
     */
    public void releaseDbMerge(Requester requester) {
        // Release the Database Merge/Restore Transactions immediately...
        suspension.setDbMergeSuspended(false);
        // Same save-then-record order as the other global release methods.
        saveSuspensionState();
        notifySuspension("DB Merge/Restore", requester, ActionType.RELEASE);
    }

    /**
     * Suspend the full <i>Critical Audit Transactions</i> current suspension state without affecting the suspension
     * state of the <i>Individual Transactions</i>.
     */
    public void suspendCriticalAudit(Requester requester) {
        // Suspend the Critical Audit Transactions immediately...
        suspension.setCriticalAuditSuspended(true);
        saveSuspensionState();
        // The state is already saved, so a CertificateOperationException from recording the
        // activity does not undo the suspension.
        try {
            notifySuspension("Critical Audit", requester, ActionType.SUSPEND);
        } catch (CertificateOperationException e) {
            Logger.error("Error recording the critical audit suspension", e);
        }
    }

    /**
     * Identify the current overall suspension state data object used to maintain suspension statistics. 
     */
    public SuspensionState getSuspensionState() {
        return suspension;
    }

    /**
     * Identify if the transaction supplied is currently suspended, either individually or because it is blocked by
     * a global or related entity suspension.
     */
    public boolean isTransactionSuspended(KeyReference transaction) {
        // Unlike getTransactionSuspensionState, this ignores the third-party and scripted
        // settings.
        return (suspension.isSuspended(transaction) || isTransactionBlocked(transaction));
    }
    
    /**
     * Reset the overall suspension state to a default state, clearing all data that has been set
     */
    public void resetSuspensionState() {
        // The new empty state is saved only when JOB_SUSPENSION is enabled; otherwise the stored
        // state is left as it was.
        suspension = new SuspensionState();
        saveSuspensionState();
    }

    /**
     * Restore the overall suspension state to a new state, completely replacing the current suspension state of the
     * server with the new state provided, migrating it to the current version and saving it.
     */
    public void restoreSuspensionState(SuspensionState newState) {
        // Make the new state up-to-date and sync it to disk 
        this.suspension = newState;
        // V4 must run before V5: V4 re-keys suspensions through the managers, and V5 then rewrites
        // legacy prefixes. Both pass false so that only one save happens, below.
        migrateToVersion4(false);
        migrateToVersion5(false);
        saveSuspensionState();
        Logger.info("Job Suspension State Restored");
    }

    /**
     * Suspend all jobs immediately.
     */
    public void suspendAllTransactions(Requester requester) {
        // Suspend the entire Transaction Data object immediately...
        suspension.setAllSuspended(true);
        // Global suspension flags are saved before the activity is recorded; both happen even if
        // the flag was already set.
        saveSuspensionState();
        notifySuspension("All Transactions", requester, ActionType.SUSPEND);
    }

    /**
     * Suspend the full <i>Database Merge/Restore Transactions</i> current suspension state without affecting the 
     * suspension state of the <i>Individual Transactions</i>.
     */
    public void suspendDbMerge(Requester requester) {
        // Suspend the Database Merge/Restore Transactions immediately...
        suspension.setDbMergeSuspended(true);
        // Does not touch individual suspensions or the other global flags.
        saveSuspensionState();
        notifySuspension("DB Merge/Restore", requester, ActionType.SUSPEND);
    }

    /**
     * Suspend all inbound transactions immediately.
     */
    public void suspendInbound(Requester requester) {
        // Suspend the inbound jobs for the Job Scheduler immediately...
        suspension.setInboundSuspended(true);
        saveSuspensionState();
        notifySuspension("Inbound Transactions", requester, ActionType.SUSPEND);
    }

    /**
     * Suspend all outbound transactions immediately.
     */
    public void suspendOutbound(Requester requester) {
        // Suspend the outbound jobs for the Job Scheduler immediately...
        suspension.setOutboundSuspended(true);
        saveSuspensionState();
        notifySuspension("Outbound Transactions", requester, ActionType.SUSPEND);
    }

    /**
     * Suspend an individual entity immediately, saving and logging the change only if the suspension state changed.
     */
    public void suspendEntity(CertificateInfo entity, Requester requester) {
         // Suspend an individual entity...
        if (suspension.setSuspended(entity, true)) {
            // Saving and the activity record happen only when setSuspended reports a change.
            saveSuspensionState();
            logEntitySuspension(entity, requester, ActionType.SUSPEND);
        }
    }

    /**
     * Release global state only, optionally also releasing the inbound, outbound and individual settings when the
     * value of the <i>clearAll</i> argument is <b>TRUE</b>. 
     */
    public void releaseAllTransactions(boolean clearAll, Requester requester) {
        // Release the entire Transaction Data object...
        suspension.setAllSuspended(false);
        // The dbMerge and critical audit flags are never released here, even with clearAll.
        if (clearAll) {
            suspension.setInboundSuspended(false);
            suspension.setOutboundSuspended(false);
            // Removes every individual suspension, not only those of transactions.
            suspension.clearTransactions();
        }
        saveSuspensionState();
        notifySuspension("All Transactions", requester, ActionType.RELEASE);
    }    

    /**
     * Release all inbound transactions.  This operation shall release <i>all inbound transactions</i>, regardless of 
     * their local (i.e., Individually disabled) status, provided that the value of the <i>clearAll</i> argument is 
     * <b>TRUE</b>. 
     */
    public void releaseInbound(boolean clearAll, Requester requester) {
        // Release inbound transactions for the Job Scheduler immediately...
        suspension.setInboundSuspended(false);
        // Only individual suspensions of INBOUND transactions are cleared; other entities keep
        // theirs.
        if (clearAll) {
            List transactions = transactionManager.getTransactions();
            for (Iterator iterator = transactions.iterator(); iterator.hasNext(); ) {
                KeyReference transaction = (KeyReference)iterator.next();
                if (transaction.getDirection() == Direction.INBOUND)
                    suspension.setSuspended(transaction, false);
            }
        }
        saveSuspensionState();
        notifySuspension("Inbound Transactions", requester, ActionType.RELEASE);
    }
    
    /**
     * Release all outbound transactions.  This operation shall release <i>all outbound transactions</i>, regardless of 
     * the their local (i.e., Individually disabled) status, provided that the value of the <i>clearAll</i> argument is 
     * <b>TRUE</b>. 
     */
    public void releaseOutbound(boolean clearAll, Requester requester) {
        // Release outbound transactions for the Job Scheduler immediately...
        suspension.setOutboundSuspended(false);
        // Only individual suspensions of OUTBOUND transactions are cleared.
        if (clearAll) {
            List transactions = transactionManager.getTransactions();
            for (Iterator iterator = transactions.iterator(); iterator.hasNext(); ) {
                KeyReference transaction = (KeyReference)iterator.next();
                if (transaction.getDirection() == Direction.OUTBOUND)
                    suspension.setSuspended(transaction, false);
            }
        }
        saveSuspensionState();
        notifySuspension("Outbound Transactions", requester, ActionType.RELEASE);
    }

    /**
     * Release an individual entity immediately, saving the state only if it changed.
     */
    public void releaseEntity(CertificateInfo entity) {
        // Release an individual entity...
        if (suspension.setSuspended(entity, false))
            saveSuspensionState();
    }

    /**
     * Release an individual entity immediately.  If the flag <i>clearAll</i> is defined as <b>TRUE</b>, all
     * transactions using the same Partner, Key, SSH Key or Certificate shall also be released. 
     */
    public void releaseEntityWithTransactions(CertificateInfo entity, boolean clearAll, Requester requester) {
        // Release an individual entity...
        suspension.setSuspended(entity, false);
        // A transaction is released only through the relation matching the entity's kind, e.g. a
        // partner releases transactions that use that partner ID.
        if (clearAll) {
            List transactions = transactionManager.getTransactions();
            for (Iterator iterator = transactions.iterator(); iterator.hasNext(); ) {
                KeyReference transaction = (KeyReference)iterator.next();
                if ((entity.isPartner() && transaction.usesPartner(entity.getId())) ||
                    (entity.isKey() && transaction.usesKey(entity.getId())) ||
                    (entity.isSshKey() && transaction.usesSshKey(entity.getId())) ||
                    (entity.isCertificate() && transaction.usesCertificate(entity.getId())))
                    suspension.setSuspended(transaction, false);
            }
        }
        // Saved unconditionally, even if nothing changed. A null requester skips the activity
        // record.
        saveSuspensionState();
        if (requester != null)
            logEntitySuspension(entity, requester, ActionType.RELEASE);
    }

    /* -----------------------------------------------------------------------------------------------------------
     * Private Job Scheduler Jobs Suspension/Release Methods
     * -----------------------------------------------------------------------------------------------------------*/

    /**
     * Remove and cancel the current schedule for the specified Transaction (or job) ID.
     */
    private void cancelJob(String transactionId) {
        // Removed before it is cancelled, so findJob no longer returns it.
        TransactionScheduler job = removeJob(transactionId);
        if (job != null)
            job.cancel();
    }

    /**
     * Validate the transaction and run it immediately, creating a schedule for it if none exists.
     */
    private Date scheduleRunNow(KeyReference transaction, Requester requester) throws ServerException {
        String error = new TransactionValidator(transaction).validate();
        // The validator returns null on success and an error message otherwise.
        if (error == null) {
            TransactionScheduler job = findJob(transaction.getId());
            if (job == null) {
                // The manual-run flag is set only when a new schedule is created here, not when an
                // existing one is reused.
                transaction.getSettings().setManualRun(true);
                job = new TransactionScheduler(transaction);
                jobs.put(transaction.getId(), job);
            }
            // The returned time is taken before runNow is called.
            Date runTime = new Date();
            // The requester must be non-null because toString is called on it.
            Logger.info("Transaction \"" + transaction.getId() + "\": " +
                "Being scheduled in 'Run Now' mode by " + requester.toString());
            job.runWithTransaction(transaction);
            return runTime;
        }
        throw new ServerException("Transaction could not be run: " + error);
    }

    private TransactionScheduler findJob(String transactionId) {
        return (TransactionScheduler)jobs.get(transactionId);
    }

    /**
     * Identify the current entity type name of the partner or transaction referenced by a legacy suspension key.
     */
    private String getEntityTypeName(String type, String id) {
        String result = null;
        if ("Partner".equals(type)) {
            Partner partner = partnerManager.getPartner(id);
            if (partner != null)
                return partner.getEntityType().toString();
        } else if ("Transaction".equals(type)) {
            KeyReference transaction = transactionManager.getTransaction(id);
            if (transaction != null)
                return transaction.getEntityType().toString();
        }
        // Null when the type is unrecognised or the entity no longer exists.
        return result;
    }

    /**
     * Identify if the SSH key, or failing that the certificate, referenced by the connection is suspended.
     */
    private boolean isConnectionSuspended(FileSpecBase connection) {
        boolean suspended = false;
        String keyId = connection.getSshKeyId();
        if (keyId != null) {
            SshKey key = sshKeyManager.getKey(keyId);
            if (key != null)
                suspended = suspension.isSuspended(key);
        } else {
            String certificateId = connection.getCertificateId();
            if (certificateId != null) {
                ManagedCertificate cert = certificateManager.getCertificate(certificateId);
                if (cert != null)
                    suspended = suspension.isSuspended(cert);
            }
        }
        return suspended;
    }

    /**
     * Identify if the transaction is blocked by a global suspension or by the suspension of one of its partners,
     * connection keys or PGP keys.
     */
    private boolean isTransactionBlocked(KeyReference transaction) {
        // Global flags are checked first; each later check runs only while nothing has blocked
        // yet.
        boolean blocked = suspension.isAllSuspended() || suspension.isDbMergeSuspended() ||
                suspension.isCriticalAuditSuspended();
        if (!blocked)
            blocked = transaction.getDirection() == Direction.INBOUND ? suspension.isInboundSuspended()
                    : suspension.isOutboundSuspended();
        Partner source = transaction.getSourcePartner();
        // Partner suspension applies only to a non-local side, but that partner's connection keys
        // are checked whether or not the side is local.
        if (!blocked && !transaction.isSourceLocal() && source != null)
            blocked = suspension.isSuspended(source);
        if (!blocked && source != null) {
            ConnectionConfig config = source.getConnection().getConfig();
            if (config != null && config instanceof FileSpecBase)
                blocked = isConnectionSuspended((FileSpecBase)config);
        }
        Partner target = transaction.getTargetPartner();
        if (!blocked && !transaction.isTargetLocal() && target != null)
            blocked = suspension.isSuspended(target);
        if (!blocked && target != null) {
            ConnectionConfig config = target.getConnection().getConfig();
            if (config != null && config instanceof FileSpecBase)
                blocked = isConnectionSuspended((FileSpecBase)config);
        }
        // The key accessors may throw IllegalStateException; such keys are skipped
        try {
            PgpKey key = transaction.getPrimaryPgpKey();
            if (!blocked && key != null)
                blocked = suspension.isSuspended(key);
        } catch (IllegalStateException e) {
        }
        try {
            SecretKey key = transaction.getPrimarySecretKey();
            if (!blocked && key != null)
                blocked = suspension.isSuspended(key);
        } catch (IllegalStateException e) {
        }
        try {
            PgpKey key = transaction.getSecondaryPgpKey();
            if (!blocked && key != null)
                blocked = suspension.isSuspended(key);
        } catch (IllegalStateException e) {
        }
        try {
            SecretKey key = transaction.getSecondarySecretKey();
            if (!blocked && key != null)
                blocked = suspension.isSuspended(key);
        } catch (IllegalStateException e) {
        }
        return blocked;
    }

    private TransactionScheduler removeJob(String transactionId) {
        return (TransactionScheduler)jobs.remove(transactionId);
    }

    /**
     * Persist the current suspension state when job suspension is enabled.
     */
    private void saveSuspensionState() {
        // Nothing is persisted when JOB_SUSPENSION is disabled, so changes then live only in
        // memory.
        if (featureFlags.isEnabled(FeatureFlag.JOB_SUSPENSION)) {
            try {
                database.getDatastore().storeSuspensionState(suspension);
            } catch (ServerException e) {
                // Errors are logged, not thrown, so callers go on to record the activity even when
                // persisting failed.
                Logger.error("Error saving job statuses", e);
            }
        }
    }

    private void notifySuspension(String name, Requester requester, ActionType action) {
        // Global suspensions are recorded with an empty detail.
        recordActivity(name, requester, action, "");
    }

    private void recordActivity(String name, Requester requester, ActionType action, String detail) {
        activityManager.logActivity(ActivityCategory.JOB_SUSPENSION, name, requester, action, detail);
    }

    /**
     * Record the suspension activity of an entity, labelled by the kind of entity.
     */
    private void logEntitySuspension(CertificateInfo entity, Requester requester, ActionType action) {
        String label = null;
        // Checked in this order, with the first match giving the label; an entity of none of these
        // kinds is not recorded at all.
        if (entity.isKey())
            label = "Key ";
        else if (entity.isPartner())
            label = "Partner ";
        else if (entity.isTransaction())
            label = "Transaction ";
        else if (entity.isSshKey())
            label = "SSH Key ";
        else if (entity.isCertificate())
            label = "SSL Certificate ";
        if (label != null)
            recordActivity(label, requester, action, entity.getId());
    }

}	// End of Class
