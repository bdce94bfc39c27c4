package diplomat.server.managers;

import diplomat.common.ArchiveSettings;
import diplomat.common.AuditConstants;
import diplomat.common.AuditDbType;
import diplomat.common.AuditRecord;
import diplomat.common.ClientConnection;
import diplomat.common.DbSettings;
import diplomat.model.DeliveryType;
import diplomat.common.FeatureFlag;
import diplomat.common.PagingConfig;
import diplomat.common.ServerException;
import diplomat.common.UserActivity;
import diplomat.server.IoUtil;
import diplomat.server.JobScheduler;
import diplomat.server.ServerPaths;
import diplomat.server.db.audit.AuditStore;
import diplomat.server.db.audit.xml.XmlAuditDatabase;
import diplomat.server.db.audit.sql.SqlAuditStore;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the active audit database; initManagers must run before initialize or any
 * method that reads settingsManager or featureManager. While auditDb is null, most calls throw
 * ServerException, but addUserActivity does nothing.
 */
public class AuditTrailManager {
    // Static Variables
    private static AuditTrailManager instance = null;
    private static ConfigManager settingsManager;
    private static CacheManager featureManager;

    // Member variables
    private AuditStore auditDb = null;
    private String version = null;
    private Map pendingLists;
    private File xmlDir = null;
    private AuditArchiver archiver = null;
    private AuditDbType auditDbType;

    private AuditTrailManager() {
        super();
        pendingLists = new Hashtable();
    }

    public static AuditTrailManager getInstance() {
        if (instance == null)
            instance = new AuditTrailManager();

        return instance;
    }

    /**
     * Retrieves the AuditTrailManager singleton if it has been initialized, meaning a call to
     * {@link #getInstance()} has been made at some point in the past.
     * 
     * @return The AuditTrailManager singleton if it has been initialized, or <code>null</code> if
     *         it has not.
     */
    public static AuditTrailManager getInstanceIfPresent() {
        return instance;
    }

    /**
     * Does nothing unless the AUDIT_TRAIL flag is on and the settings are active, so auditDb keeps
     * its previous value, null on first start. Failures from initAuditDb escape unchecked through
     * SneakyThrows.
     */
    public synchronized void initialize() {
        // Read the active audit settings
        ArchiveSettings settings = settingsManager.getArchiveSettings();
        if (featureManager.isEnabled(FeatureFlag.AUDIT_TRAIL)) {
            if (settings.isActive()) {
                initAuditDb(settings.getDbSettings());
                Logger.info("Audit DB Initialized - Version: " + version + " \n"
                        + settings.toString());
            } else {
                Logger.info("Audit DB not initialized because 'Skip "
                        + "Audit Trail' flag is set");
            }
        }
    }

    // Looks up the settings and feature manager singletons used by this manager.
    public synchronized static void initManagers() {
        settingsManager = ConfigManager.getInstance();
        featureManager = CacheManager.getInstance();
    }

    public String startFilteredAuditList(List filterValues, boolean countOnly)
            throws ServerException {
        if (auditDb == null) {
            Logger.warning("Request for filtered list of audit records "
                    + "when Audit DB not initialized");
            throw new ServerException("Audit DB not initialized");
        }

        // The leading true selects audit records; startFilteredActivityList passes false for
        // activities.
        FilteredListTask listTask = new FilteredListTask(true, auditDb, filterValues,
                countOnly);
        String listId;

        // We have to synchronize here, to avoid the following race condition
        // that could result in an exception following the thread start:
        // 1) FilteredListTask starts; 2) retrieveFilteredList is called before
        // the task has been stored in the pendingLists map; 3) retrieveFilteredList
        // throws an exception because it can't find the task in the pendingLists map.
        // The id is taken under the same lock, so two lists started in the same
        // millisecond do not get one id.
        synchronized (pendingLists) {
            listId = generateListId();
            pendingLists.put(listId, listTask);
            listTask.start();
        }
        Logger.info("Filtered List thread created: " + listId);

        return listId;
    }

    /**
     * Add an audit trail record to the database.
     * 
     * @param auditRecord
     *            The audit trail record to be added.
     * @throws ServerException
     *             If the audit db is not initialized, or if it can't be written to for some
     *             reason.
     */
    public void addAuditRecord(AuditRecord auditRecord, Transaction parentTransaction)
            throws ServerException {
        if (auditDb == null) {
            throw new ServerException("Audit DB not initialized");
        }
        auditDb.addTransaction(auditRecord, parentTransaction);
        Logger.info("Transaction \"" + auditRecord.getTransactionName() + "\": "
                + "Audit Trail Record added - ID: " + auditRecord.getId());
    }

    public void cancelArchive() {
        if (archiver != null) {
            JobScheduler.getInstance().cancel(archiver);
        }
    }

    /**
     * A Transaction that has had business or IT email notifications assigned to it prior to its
     * commit will have its associated audit record's email options updated after it has been
     * committed.
     * 
     * @param recordId
     *            The id of the audit record associated with the committed Transaction.
     * @param isBusinessType
     *            true if business email notification was sent for committed Transaction, false if
     *            IT email notification was sent.
     * @param emailEnabled
     *            true if an email was sent.
     * @param emailAddresses
     *            A list of e-mail addresses (strings) to which execution status will be emailed.
     * @throws ServerException
     */
    public void updateEmailOptions(String recordId, boolean isBusinessType, boolean emailEnabled,
            List emailAddresses) throws ServerException {
        AuditRecord ar = null;
        if (auditDb == null) {
            throw new ServerException("Audit DB not initialized");
        }
        // A null recordId makes the whole call a no-op, whereas updatePagingInfo passes it
        // straight to getTransaction.
        if (recordId != null) {
            ar = auditDb.getTransaction(recordId);
            if (ar == null) {
                throw new ServerException("Could not find audit record with id: " + recordId);
            }
            if (isBusinessType) {
                ar.setBusinessEmail(emailEnabled);
                // The address list is only read when email is enabled, so it may be null
                // otherwise.
                if (emailEnabled) {
                    // add all business email addresses to AuditRecord
                    Iterator iter = emailAddresses.iterator();
                    while (iter.hasNext()) {
                        ar.addBusinessEmailRecipient((String) iter.next());
                    }
                }
            } else {
                ar.setItEmail(emailEnabled);
                if (emailEnabled) {
                    // add all IT email addresses to AuditRecord
                    Iterator iter = emailAddresses.iterator();
                    while (iter.hasNext()) {
                        ar.addItEmailRecipient((String) iter.next());
                    }
                }
            }
            auditDb.updateTransaction(ar);
            String update = "Audit Trail Record updated ("
                    + (isBusinessType ? "business" : "IT") + " email) - ID: " + ar.getId();
            Logger.info("Transaction \"" + ar.getTransactionName() + "\": " + update);
        }
    }

    /**
     * A Transaction that has had paging delivery assigned to it prior to its commit will have its
     * associated audit record's paging options updated after it has been committed.
     * 
     * @param recordId
     *            The id of the audit record associated with the committed Transaction.
     * @param pagingEnabled
     *            true if paging delivery was enabled for the completed Transaction.
     * @param pagingConfig
     *            The paging configuration selected. It is saved into the audit record only if
     *            the pagingEnabled flag is true.
     * @param pagingDir
     *            If paging was enabled for the completed Transaction, the folder where the paging
     *            file was written.
     * @throws ServerException
     */
    public void updatePagingInfo(String recordId, boolean pagingEnabled, PagingConfig pagingConfig,
            String pagingDir) throws ServerException {
        if (auditDb == null) {
            throw new ServerException("Audit DB not initialized");
        }

        // get record from audit db
        AuditRecord ar = auditDb.getTransaction(recordId);
        if (ar == null) {
            throw new ServerException("Could not find audit record with id: " + recordId);
        }

        // Marked as paged even when paging is disabled, so the record shows paging was handled
        // either way.
        ar.markPaged(true);
        ar.setPagingEnabled(pagingEnabled);
        // pagingConfig is only read when paging is enabled, so it may be null otherwise. Delivery
        // types other than EMAIL and FILE store only the destination.
        if (pagingEnabled) {
            ar.setPagingDestination(pagingConfig.getPagingDestination());
            if (pagingConfig.getDeliveryType() == DeliveryType.EMAIL) {
                ar.setPagingEmail(pagingConfig.getEmailAddress());
            } else if (pagingConfig.getDeliveryType() == DeliveryType.FILE) {
                ar.setPagingFilePath(pagingConfig.getFilePath());
                ar.setPagingFileName(pagingConfig.getFileName());
                ar.setPagingFolder(pagingDir);
            }
        }
        auditDb.updateTransaction(ar);
        Logger.info("Transaction \"" + ar.getTransactionName() + "\": "
                + "Audit Trail Record updated (paging) - ID: " + ar.getId());
    }

    /**
     * Returns true only when the database was reopened. Unlike initialize, the AUDIT_TRAIL flag is
     * not checked. Errors from initAuditDb escape unchecked, and the old database then stays in
     * place.
     */
    public synchronized boolean reinitialize(ArchiveSettings newSettings, boolean archiving) {
        boolean status = false;
        if (!newSettings.isActive()) {
            auditDb = null;
            Logger.info("Audit DB set to null because " + "'Skip Archiving' flag is set");
        } else if (newSettings.isActive()) {
            initAuditDb(newSettings.getDbSettings());
            Logger.info("Audit DB Re-initialized - Version: " + version);
            status = true;
        }
        return status;
    }

    public String startFilteredActivityList(List filterValues, boolean countOnly)
            throws ServerException {
        if (auditDb == null) {
            Logger.warning("Request for filtered list of activities when Audit DB not initialized");
            throw new ServerException("Audit DB not initialized");
        }

        // The leading false selects user activities rather than audit records.
        FilteredListTask listTask = new FilteredListTask(false, auditDb, filterValues, countOnly);
        String listId;

        // We have to synchronize here, to avoid the following race condition
        // that could result in an exception following the thread start:
        // 1) FilteredListTask starts; 2) retrieveFilteredList is called before
        // the task has been stored in the pendingLists map; 3) retrieveFilteredList
        // throws an exception because it can't find the task in the pendingLists map.
        // The id is taken under the same lock, so two lists started in the same
        // millisecond do not get one id.
        synchronized (pendingLists) {
            listId = generateListId();
            pendingLists.put(listId, listTask);
            listTask.start();
        }
        Logger.info("Filtered List thread created: " + listId);

        return listId;
    }

    /**
     * Write a record of a user activity to log storage.
     * 
     * @param userActivity
     *            The user activity to be logged.
     * @throws ServerException
     */
    public void addUserActivity(UserActivity userActivity) throws ServerException {
        // Activity logging is best effort: with no database nothing is written and no error is
        // raised, and the log line appears only when the store's addUserActivity reports true.
        if ((auditDb != null) && auditDb.addUserActivity(userActivity)) {
            Logger.info("USER ACTIVITY added - Seq Num: " + userActivity.getSequenceNumber());
        }
    }

    /**
     * Callers poll with the id from a start call: null means the task has not finished yet. Once a
     * result or an error is handed out, the entry is removed, so asking again with the same id
     * throws.
     */
    @SneakyThrows
    public List retrieveFilteredList(String listId) {
        synchronized (pendingLists) {
            FilteredListTask currentListTask = (FilteredListTask) pendingLists.get(listId);
            if (currentListTask == null)
                throw new ServerException("There is no list creation process for ID " + listId);

            // The result is checked before the error, so a task that set both hands back its list.
            List list = currentListTask.getResult();
            if (list != null) {
                Logger.info("Filtered list (" + listId + ") complete - # records = "
                        + Integer.toString(list.size()));
                pendingLists.remove(listId);
                return list;
            }

            ServerException error = currentListTask.getError();
            if (error != null) {
                Logger.info("Error creating filtered list " + listId + " - " + error.toString());
                pendingLists.remove(listId);
                throw error;
            }

            return null;
        }
    }

    public void startArchive() throws ServerException {
        startArchive(true);
    }

    /**
     * isActive true honors the archive-requested setting, and false archives regardless. Each run
     * creates a new archiver and replaces the field, so cancelArchive, isArchiving and
     * getArchiverStatus follow the latest one.
     */
    public void startArchive(boolean isActive) throws ServerException {
        if (auditDb == null) {
            Logger.warning("Audit archive request not honored because " + "Audit DB not initialized");
            throw new ServerException("Audit DB not initialized");
        }
        // Archiving is only supported for SQL databases.
        if (auditDb.getStorageType() != AuditDbType.SQL) {
            Logger.info("Audit archive request not honored because " + "Audit DB type is not SQL");
            throw new ServerException("Audit DB not SQL");
        }
        ArchiveSettings settings = settingsManager.getArchiveSettings();
        if (isActive && !settings.isArchiveRequested()) {
            Logger.info("Audit archive request not honored because audit archiving is not "
                    + "enabled");
        } else {
            archiver = new AuditArchiver(auditDb, settings.getRetentionDays(),
                    settings.getBatchSize(), settings.getOutputDirectory(),
                    settings.getCompressionLevel());
            JobScheduler.getInstance().schedule(archiver);
        }
    }

    /**
     * Tests to determine if there are any existing audit records in an SQL audit db while the
     * audit-trail feature is enabled.
     * 
     * @return <code>true</code> if there are existing audit records, or <code>false</code>
     *         otherwise.
     */
    public boolean hasAuditRecords() throws ServerException {
        // Returns false instead of throwing when the feature is off, there is no database, or it
        // is not SQL.
        if (!featureManager.isEnabled(FeatureFlag.AUDIT_TRAIL) || (auditDb == null)
                || (auditDb.getStorageType() != AuditDbType.SQL)) {
            return false;
        }
        int recordCount = auditDb.getJobAuditCount();
        return recordCount > 0;
    }

    /**
     * Returns a value indicating whether audit archiving is running.
     * 
     * @return <code>true</code> if the archive task is running, or <code>false</code> otherwise.
     */
    public boolean isArchiving() {
        return (archiver != null) && archiver.isRunning();
    }

    /**
     * Returns the current status of archiving.
     * 
     * @return The current processing step in the archiving task.
     */
    public String getArchiverStatus() throws ServerException {
        if (archiver == null) {
            throw new ServerException("Audit Archiver not found");
        }

        return archiver.getStatus();
    }

    public Date getArchiveDate() {
        return settingsManager.getArchiveSettings().getArchiveDate();
    }

    public boolean isArchiveEnabled() {
        return settingsManager.getArchiveSettings().isArchiveEnabled();
    }

    /**
     * Gets the timestamp of the oldest record in the audit db.
     * 
     * @return timestamp of the oldest record
     */
    public Date getOldestRecordDate() throws ServerException {
        if (auditDb == null) {
            throw new ServerException("Audit DB not initialized");
        }
        Date oldestDate = null;
        // XML databases are never queried. Errors are logged and swallowed, and DEFAULT_DATE is
        // returned in their place, so the result is never null.
        if (auditDb.getStorageType() == AuditDbType.SQL) {
            try {
                oldestDate = auditDb.getJobAuditDate();
            } catch (ServerException ignore) {
                Logger.error("Error accessing audit db", ignore);
            }
        }
        if (oldestDate == null) {
            oldestDate = AuditConstants.DEFAULT_DATE;
        }
        return oldestDate;
    }

    /**
     * Gets the timestamp of the newest record in the audit db.
     * 
     * @return timestamp of the newest record
     */
    public Date getNewestRecordDate() throws ServerException {
        if (auditDb == null) {
            throw new ServerException("Audit DB not initialized");
        }
        Date newestDate = null;
        // Same rules as getOldestRecordDate: SQL only, errors swallowed, DEFAULT_DATE when nothing
        // was found.
        if (auditDb.getStorageType() == AuditDbType.SQL) {
            try {
                newestDate = auditDb.getNewestJobAuditDate();
            } catch (ServerException ignore) {
                Logger.error("Error accessing audit db", ignore);
            }
        }
        if (newestDate == null) {
            newestDate = AuditConstants.DEFAULT_DATE;
        }
        return newestDate;
    }

    public void setArchiveStatus(boolean status) {
        ArchiveSettings settings = settingsManager.getArchiveSettings();
        settings.setArchiveRequested(status);
        // The last archive date is stamped with the current time even when the status is set to
        // false.
        settings.setLastArchiveDate(new Date());

        // Save failures are logged but not passed to the caller.
        try {
            settingsManager.save(settings, false, true, ClientConnection.SYSTEM);
            Logger.info("Audit archive status updated to " + Boolean.toString(status));
        } catch (ServerException e) {
            Logger.error("Error updating audit archive status", e);
        } catch (IOException e) {
            Logger.error("Error updating audit archive status", e);
        }
    }

    /**
     * Ids are the current time in milliseconds. If that id is still pending, the loop waits a
     * second and takes a new one, so a second request in the same millisecond gets an id roughly
     * 1000 higher.
     */
    private String generateListId() {
        String id = Long.toString(new Date().getTime());
        while (pendingLists.get(id) != null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // no-op
            }
            id = Long.toString(new Date().getTime());
        }
        return id;
    }

    /**
     * Creates the XML directory if needed and moves the legacy audit store into it once, guarded
     * by isLegacyAuditMoved. A missing or unreadable legacy directory aborts initialization.
     */
    private AuditStore createXmlAuditDb() throws ServerException {
        // get the audit dir name
        xmlDir = ServerPaths.getAuditXmlDir();

        // ensure the directory exists
        if (!xmlDir.exists() && !xmlDir.mkdirs()) {
            // exception
            throw new ServerException("Cannot create audit db xml directory: "
                    + xmlDir.getAbsolutePath());
        }

        // now see if we need to move a pre-v50 audit db into the folder
        if (ServerPaths.isLegacyAuditPresent() && !ServerPaths.isLegacyAuditMoved()) {
            // move it
            File sourceDir = ServerPaths.getLegacyAuditDir();
            if (!sourceDir.exists()) {
                throw new ServerException("Pre-v50 audit db directory does not exist: "
                        + sourceDir.getAbsolutePath());
            }

            if (!sourceDir.canRead()) {
                throw new ServerException("Cannot read pre-v50 audit db directory: "
                        + sourceDir.getAbsolutePath());
            }
            try {
                IoUtil.moveDirectory(sourceDir, xmlDir);
                Logger.info("Audit trail XML DB moved from pre-v50 location to "
                        + xmlDir.getAbsolutePath());
            } catch (IOException e) {
                throw new ServerException("Error moving pre-v50 audit db to new location", e);
            }
        }

        return new XmlAuditDatabase(xmlDir);
    }

    @SneakyThrows
    private void initAuditDb(DbSettings dbSettings) {
        AuditStore db = null;

        // Set before the version check because isCompatibleVersion reads it; it keeps the new type
        // even if initialization then fails.
        auditDbType = dbSettings.getType();
        if (auditDbType == AuditDbType.SQL) {
            db = new SqlAuditStore(dbSettings);
        } else if (auditDbType == AuditDbType.XML) {
            db = createXmlAuditDb();
        } else {
            throw new ServerException("Unsupported Audit DB type: "
                    + dbSettings.getType().toString());
        }

        // Must run before getVersion, which reports the version of the opened database.
        db.initialize(dbSettings);
        String dbVersion = db.getVersion();
        Logger.info("Audit trail db initialized with following settings:\n" + dbSettings.toString());

        // Confirm that the audit database is compatible
        // with this application version
        if (!isCompatibleVersion(dbVersion)) {
            String msg = "Audit DB Version (" + dbVersion
                    + ") is not compatible with application version ("
                    + "Trial 6.0" + ")";
            Logger.severe(msg);
            throw new ServerException(msg);
        }

        // auditDb and version are replaced only after the version check passes, so a failed
        // initialization leaves the previous database in use.
        auditDb = db;
        version = dbVersion;
    }

    private boolean isCompatibleVersion(String version) {
        boolean isCompatible = false;
        // Any type other than SQL is checked against the XML list. Matching is exact, and a null
        // version never matches.
        String[] compatVersions = auditDbType == AuditDbType.SQL ? AuditConstants.SQL_VERSIONS
                : AuditConstants.XML_VERSIONS;
        for (int i = 0; (i < compatVersions.length) && !isCompatible; i++) {
            isCompatible = compatVersions[i].equals(version);
        }
        return isCompatible;
    }
}
