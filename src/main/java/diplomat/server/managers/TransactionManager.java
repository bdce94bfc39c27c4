/*
 * Keeps every transaction in an in-memory map keyed by id, mirrored in a datastore, and keeps each
 * cached transaction's partner objects and additional OpenPGP keys looked up from the partner and
 * key managers. initManagers must run before initialize, and initialize before the other methods,
 * because they rely on the static managers and on the datastore handle that initialize fetches.
 * Create, copy, update, merge and restore share one order of steps: check partners and keys, save
 * any embedded partners under ids derived from the transaction id, write to the datastore, resolve
 * references, cache, then audit. Partner-save and audit failures are held back and thrown only
 * after that work is done. Deletions and updates are refused while a job that references the
 * transaction is executing.
 */
package diplomat.server.managers;

import diplomat.common.ActionType;
import diplomat.model.ConnectionType;
import diplomat.model.Direction;
import diplomat.model.KeyDefaults;
import diplomat.common.PgpKey;
import diplomat.common.Partner;
import diplomat.model.ServerSettings;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.common.ManagedCertificate;
import diplomat.common.KeyReference;
import diplomat.model.TransactionDefaults;
import diplomat.model.TransactionSummary;
import diplomat.common.Requester;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.errors.ConflictException;
import diplomat.common.errors.KeyCreationException;
import diplomat.server.AlertManager;
import diplomat.server.VersionChecker;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.job.JobScheduler;
import diplomat.server.log.Logger;
import diplomat.server.scheduler.TransactionScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance; compound read-then-write steps lock on the transaction map, so they
 * exclude one another but not callers that use the map without that lock.
 */
public class TransactionManager
{
    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static TransactionManager instance = null;
    private TransactionStore transactionDao;
    /**
     * Cache of transactions by id, wrapped by Collections.synchronizedMap. Single get and put
     * calls are synchronized, but iterating its views needs the map's own lock, which every loop
     * below takes. As a Hashtable it rejects a null id with NullPointerException.
     */
    private Map<String, KeyReference> transactions = null;
    /**
     * Last audit failure from the latest mergeTransactions call; null when that call had none.
     */
    private CertificateOperationException mergeException = null;
    /**
     * These static managers are null until initManagers runs, so any method that reaches them
     * before then fails with NullPointerException.
     */
    private static ConfigManager settingsManager;
    private static JobScheduler jobManager;
    private static OpenPgpKeyManager openPgpKeyManager;
    private static MigrationManager migrationManager;
    private static PartnerManager partnerManager;
    private static ActivityManager auditManager;
    
    private TransactionManager() {
        this.transactions = Collections.synchronizedMap(new Hashtable<String, KeyReference>());
    }
    
    public static TransactionManager getInstance() {
        if (TransactionManager.instance == null) {
            TransactionManager.instance = new TransactionManager();
        }
        return TransactionManager.instance;
    }
    
    /**
     * Loads every stored record into the cache. A record whose partners or additional keys cannot
     * be found is logged, raised as an alert and skipped, and the loop moves on. An upgraded
     * record is written back and audited. Only the last audit failure is thrown, and only after
     * all records are loaded, so the cache is complete even when this method throws.
     */
    public void initialize(final Requester user) throws ServerException, CertificateOperationException {
        // The datastore handle is fetched only here; insert, update and delete calls in every
        // other method rely on it.
        this.transactionDao = TransactionDatastore.getInstance().getDatastore();
        final ServerSettings serverSettings = TransactionManager.settingsManager.getServerSettings();
        final List<KeyReference> stored = this.transactionDao.getTransactionRecords();
        boolean upgraded = false;
        final String upgradeMessage = "Transaction updated to V3.5";
        CertificateOperationException deferred = null;
        for (final KeyReference transaction : stored) {
            try {
                this.checkPartners(transaction);
                this.checkAdditionalKeys(transaction);
                // upgrade reports whether it changed the record. Only then is the record written
                // back and given an UPDATE audit entry with the upgrade message.
                if (transaction.upgrade(serverSettings, TransactionManager.migrationManager.getMigrationData())) {
                    upgraded = true;
                    this.transactionDao.update(transaction);
                    try {
                        TransactionManager.auditManager.logActivityWithMessage(transaction, user, ActionType.UPDATE, upgradeMessage);
                    }
                    catch (final CertificateOperationException e) {
                        deferred = e;
                    }
                }
                // If a partner is missing here, the ServerException drops this transaction
                // through the catch below. A DAO update made during the upgrade has already
                // happened by then.
                this.resolveReferences(transaction);
                // Cached only after resolution succeeds, so every cached transaction holds
                // resolved partner objects.
                this.transactions.put(transaction.getId(), transaction);
            }
            catch (final ServerException e) {
                final String message = transaction.getDirection() + " transaction " + transaction.getId() + " was not added to the DB because: " + e.getMessage();
                Logger.error(message);
                AlertManager.getInstance().addAlert(message, null);
            }
        }
        if (upgraded) {
            Logger.info("Transaction DB updated to V3.5");
        }
        Logger.info(Integer.toString(this.transactions.size()) + " transactions initialized");
        // Thrown last, so a failing audit log does not stop the load.
        if (deferred != null) {
            throw deferred;
        }
    }
    
    /**
     * Binds the static manager references; call it once before initialize or any other method that
     * uses them.
     */
    public static void initManagers() {
        TransactionManager.settingsManager = ConfigManager.getInstance();
        TransactionManager.jobManager = JobScheduler.getInstance();
        TransactionManager.openPgpKeyManager = OpenPgpKeyManager.getInstance();
        TransactionManager.migrationManager = MigrationManager.getInstance();
        TransactionManager.partnerManager = PartnerManager.getInstance();
        TransactionManager.auditManager = ActivityManager.getInstance();
    }
    
    /**
     * Builds a new transaction from the key and email defaults and stores its source and
     * destination partners under ids derived from the transaction id. Without replace, an existing
     * id raises DuplicateIdException. A CertificateOperationException from a partner save or from
     * the audit log does not stop creation. The last one is thrown only after the transaction is
     * stored and cached, and it carries the transaction through setTransaction.
     */
    public KeyReference createTransaction(final Direction direction, final String id, final boolean replace, final Requester user) throws ServerException, DuplicateIdException, CertificateOperationException {
        // A non-empty replaceMessage marks the replace path. It later picks update over insert and
        // becomes the audit message.
        String replaceMessage = "";
        CertificateOperationException deferred = null;
        final KeyReference transaction = new KeyReference(direction, id);
        // Holding the map lock makes the duplicate check, the partner saves and the cache insert
        // one step for other callers that take the same lock.
        synchronized (this.transactions) {
            try {
                this.checkDuplicateId(transaction.getId());
            }
            catch (final DuplicateIdException e) {
                if (!replace) {
                    throw e;
                }
                replaceMessage = "replaced existing transaction";
            }
            // Clears partners left under the derived ids before new ones are saved there, so a
            // replace does not keep the old ones.
            this.deleteEmbeddedPartners(transaction, user);
            // For an id of "T1" these are "T1.src" and "T1.dst".
            final String sourceId = this.embeddedSourcePartnerId(transaction);
            final String destinationId = this.embeddedDestinationPartnerId(transaction);
            try {
                final Partner source = transaction.getSourcePartner();
                source.setId(sourceId);
                // The transaction records the derived id before the save, so resolveReferences
                // below looks the partner up under that id.
                transaction.setSourcePartnerId(sourceId);
                TransactionManager.partnerManager.savePartner(source, false, user);
            }
            catch (final CertificateOperationException e) {
                deferred = e;
            }
            try {
                final Partner destination = transaction.getDestinationPartner();
                destination.setId(destinationId);
                transaction.setDestinationPartnerId(destinationId);
                TransactionManager.partnerManager.savePartner(destination, false, user);
            }
            catch (final CertificateOperationException e) {
                deferred = e;
            }
            final KeyDefaults keyDefaults = ConfigManager.getInstance().getKeyDefaults();
            // Outbound transactions get the default outbound key on their source partner; any
            // other direction gets the default inbound key on its destination partner.
            if (direction == Direction.OUTBOUND) {
                transaction.getSourcePartner().setOutboundKey(keyDefaults.getOutboundKey());
                final String additionalKey = keyDefaults.getAdditionalKey();
                // A null additional key or the "No Key Selected" marker adds no additional key id.
                if (additionalKey != null && !additionalKey.equals("No Key Selected")) {
                    transaction.addAdditionalKeyId(additionalKey);
                }
            }
            else {
                transaction.getDestinationPartner().setInboundKey(keyDefaults.getInboundKey());
            }
            final TransactionDefaults defaults = ConfigManager.getInstance().getTransactionDefaults();
            transaction.setEmailMode(defaults.getEmailMode());
            transaction.setSuccessEmail(defaults.getSuccessEmail());
            transaction.setFailureEmail(defaults.getFailureEmail());
            transaction.setEnabled(true);
            transaction.setModifiedBy(user);
            // Replacing updates the stored record; a new id inserts one.
            if (replaceMessage.length() > 0) {
                this.transactionDao.update(transaction);
            }
            else {
                this.transactionDao.insert(transaction);
            }
            this.resolveReferences(transaction);
            this.transactions.put(transaction.getId(), transaction);
        }
        // The audit runs after the lock is released, so a slow audit log does not block other
        // callers.
        try {
            TransactionManager.auditManager.logActivityWithMessage(transaction, user, ActionType.CREATE, replaceMessage);
        }
        catch (final CertificateOperationException e) {
            deferred = e;
        }
        // The exception carries the new transaction, so a caller that catches it still gets the
        // created object, which is already stored and cached.
        if (deferred != null) {
            deferred.setTransaction(transaction);
            throw deferred;
        }
        return transaction;
    }
    
    /**
     * The running-job check comes first, so an executing job blocks deletion even before the id is
     * looked up.
     */
    public void deleteTransaction(final String id, final Requester user) throws ServerException, CertificateOperationException {
        if (TransactionManager.jobManager.isJobRunning(id)) {
            final String message = "Cannot delete transaction " + id + " because a job that references it is currently executing";
            Logger.warn(message);
            throw new ServerException(message);
        }
        final KeyReference transaction = this.getTransaction(id);
        if (transaction == null) {
            throw new ServerException("Attempt to delete non-existent transaction: " + id);
        }
        final ArrayList<KeyReference> toDelete = new ArrayList<KeyReference>();
        toDelete.add(transaction);
        // Uses the same list deletion as the key, partner and certificate cascades, with a
        // one-element list.
        this.deleteTransactions(toDelete, user);
    }
    
    /**
     * Merges item by item. Ids already cached are replaced only when overwrite is set; new ids are
     * inserted. A ServerException from a check ends the loop, and items merged before it stay
     * merged. Audit failures are not thrown: the last one is kept for getMergeException, which is
     * reset at the start of each call.
     */
    public List mergeTransactions(final List list, final Requester user, final boolean overwrite, final StringBuffer report) throws ServerException {
        final ArrayList<KeyReference> merged = new ArrayList<KeyReference>();
        this.mergeException = null;
        // Elements must be KeyReference objects; any other element type fails with
        // ClassCastException when it is reached.
        for (final KeyReference transaction : (List<KeyReference>) list) {
            ActionType action = null;
            // Unlike create and update, this method takes no map lock and does not upgrade the
            // incoming transaction.
            final KeyReference existing = this.getTransaction(transaction.getId());
            if (existing != null) {
                if (overwrite) {
                    this.checkPartners(transaction);
                    this.checkAdditionalKeys(transaction);
                    this.transactionDao.update(transaction);
                    // The existing entry has the same id, so removing it and putting the new
                    // object under that id swaps the cached object.
                    this.transactions.remove(existing.getId());
                    this.resolveReferences(transaction);
                    this.transactions.put(transaction.getId(), transaction);
                    merged.add(transaction);
                    report.append("Transaction replaced: " + existing.getId() + "\n");
                    action = ActionType.UPDATE;
                }
                else {
                    report.append("Transaction " + existing.getId() + " not overwritten\n");
                }
            }
            else {
                this.checkPartners(transaction);
                this.checkAdditionalKeys(transaction);
                this.transactionDao.insert(transaction);
                this.resolveReferences(transaction);
                this.transactions.put(transaction.getId(), transaction);
                merged.add(transaction);
                report.append("Transaction added: " + transaction.getId() + "\n");
                action = ActionType.MERGE;
            }
            // action stays null for a skipped item, so only replaced or added items are audited.
            if (action != null) {
                try {
                    TransactionManager.auditManager.logActivity(transaction, user, action);
                }
                catch (final CertificateOperationException e) {
                    this.mergeException = e;
                }
            }
        }
        // Holds only the replaced and added items, not the skipped ones.
        return merged;
    }
    
    /**
     * Replaces all stored and cached transactions with the given list. A failed partner or key
     * check is not caught here, unlike in initialize: it ends the restore and leaves only the
     * items before it stored. Audit failures are deferred, and the last one is thrown after the
     * loop.
     */
    public void restoreTransactions(final List list, final Requester user) throws ServerException, CertificateOperationException {
        // Stored records are removed before any item is checked, so a failure partway through
        // leaves only the items restored before it.
        this.transactionDao.deleteAllTransactions();
        // A fresh map replaces the cache instead of clearing the old one.
        this.transactions = Collections.synchronizedMap(new Hashtable<String, KeyReference>());
        final ServerSettings serverSettings = TransactionManager.settingsManager.getServerSettings();
        final String upgradeMessage = "Transaction updated to V3.5";
        CertificateOperationException deferred = null;
        for (final KeyReference transaction : (List<KeyReference>) list) {
            this.checkPartners(transaction);
            this.checkAdditionalKeys(transaction);
            // The upgrade runs before the insert, so the stored record is already the upgraded
            // form. An upgraded item gets both an UPDATE and a RESTORE audit entry.
            if (transaction.upgrade(serverSettings, TransactionManager.migrationManager.getMigrationData())) {
                try {
                    TransactionManager.auditManager.logActivityWithMessage(transaction, user, ActionType.UPDATE, upgradeMessage);
                }
                catch (final CertificateOperationException e) {
                    deferred = e;
                }
            }
            this.transactionDao.insert(transaction);
            this.resolveReferences(transaction);
            this.transactions.put(transaction.getId(), transaction);
            try {
                TransactionManager.auditManager.logActivity(transaction, user, ActionType.RESTORE);
            }
            catch (final CertificateOperationException e) {
                deferred = e;
            }
        }
        Logger.info("Transactions restored by " + user.toString());
        if (deferred != null) {
            throw deferred;
        }
    }
    
    /**
     * Throws ServerException when sourceId is not cached.
     */
    public KeyReference saveAs(final String sourceId, final String newId, final boolean replace, final Requester user) throws ServerException, DuplicateIdException, CertificateOperationException {
        final KeyReference source = this.getTransaction(sourceId);
        if (source != null) {
            return this.copyTransaction(source, newId, replace, user);
        }
        throw new ServerException("Cannot find target transaction of SaveAs: " + sourceId);
    }
    
    /**
     * Copies the given object directly without a cache lookup, so the source does not need to be
     * cached.
     */
    public KeyReference saveAs(final KeyReference source, final String newId, final boolean replace, final Requester user) throws ServerException, DuplicateIdException, CertificateOperationException {
        return this.copyTransaction(source, newId, replace, user);
    }
    
    /**
     * If the id is not cached, the call falls through to addTransaction and creates it instead. An
     * existing transaction is refused while a job that references it is executing. A version
     * conflict with the cached copy becomes ConflictException carrying the cached
     * transaction. Only embedded partners get the derived ids; shared partners keep their own ids.
     */
    public KeyReference updateTransaction(final KeyReference transaction, final Requester user) throws ServerException, DuplicateIdException, CertificateOperationException, ConflictException {
        final String id = transaction.getId();
        synchronized (this.transactions) {
            final KeyReference existing = this.getTransaction(id);
            if (existing != null) {
                // Checked under the map lock, but only after the id is found to be cached; new ids
                // skip this check.
                if (TransactionManager.jobManager.isJobRunning(id)) {
                    final String message = "Cannot update transaction " + id + " because a job that references it is currently executing";
                    Logger.warn(message);
                    throw new ServerException(message);
                }
                try {
                    CertificateOperationException deferred = null;
                    VersionChecker.check(existing, transaction);
                    // Old partners under the derived ids are deleted before the re-save. A
                    // transaction whose partner is no longer embedded loses the derived-id partner
                    // and keeps its shared one.
                    this.deleteEmbeddedPartners(transaction, user);
                    try {
                        final Partner source = transaction.getSourcePartner();
                        if (source.isEmbedded()) {
                            final String sourceId = this.embeddedSourcePartnerId(transaction);
                            source.setId(sourceId);
                            transaction.setSourcePartnerId(sourceId);
                            TransactionManager.partnerManager.savePartner(source, false, user);
                        }
                    }
                    catch (final CertificateOperationException e) {
                        deferred = e;
                    }
                    try {
                        final Partner destination = transaction.getDestinationPartner();
                        if (destination.isEmbedded()) {
                            final String destinationId = this.embeddedDestinationPartnerId(transaction);
                            destination.setId(destinationId);
                            transaction.setDestinationPartnerId(destinationId);
                            TransactionManager.partnerManager.savePartner(destination, false, user);
                        }
                    }
                    catch (final CertificateOperationException e) {
                        deferred = e;
                    }
                    // Runs after the partner saves, so a missing additional key ends the call with
                    // those saves already made and the stored record unchanged.
                    this.checkAdditionalKeys(transaction);
                    transaction.setModifiedBy(user);
                    this.transactionDao.update(transaction);
                    this.resolveReferences(transaction);
                    this.transactions.put(id, transaction);
                    // The job is rescheduled from the updated object only after it is stored and
                    // cached.
                    TransactionManager.jobManager.scheduleTransaction(transaction);
                    try {
                        TransactionManager.auditManager.logActivity(transaction, user, ActionType.UPDATE);
                    }
                    catch (final CertificateOperationException e) {
                        deferred = e;
                    }
                    if (deferred != null) {
                        deferred.setTransaction(transaction);
                        throw deferred;
                    }
                    return transaction;
                }
                catch (final KeyCreationException e) {
                    Logger.error("Error updating transaction", e);
                    throw new ConflictException(existing);
                }
            }
            // Still inside the lock. addTransaction takes the same monitor again, which Java
            // allows for the thread that already holds it.
            return this.addTransaction(transaction, user);
        }
    }
    
    /**
     * Indexes both partners with the partner manager and rebuilds the additional key list. It
     * neither checks, stores nor caches the transaction.
     */
    public void loadKeys(final KeyReference transaction) {
        TransactionManager.partnerManager.indexPartner(transaction.getSourcePartner());
        TransactionManager.partnerManager.indexPartner(transaction.getDestinationPartner());
        this.resolveAdditionalKeys(transaction);
    }
    
    /**
     * Builds a new summary per cached transaction under the map lock; the returned list is a
     * snapshot.
     */
    public List getTransactionSummaries() {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            final Iterator<KeyReference> iterator = this.transactions.values().iterator();
            while (iterator.hasNext()) {
                list.add(new TransactionSummary(iterator.next()));
            }
        }
        return list;
    }
    
    /**
     * The list is a new snapshot of the cached objects, so later map changes do not show in it,
     * but the transactions inside are the cached instances.
     */
    public List getTransactions() {
        return new ArrayList<KeyReference>(this.transactions.values());
    }
    
    /**
     * Read this after mergeTransactions to learn whether any audit entry failed, since merge
     * itself does not throw audit errors.
     */
    public CertificateOperationException getMergeException() {
        return this.mergeException;
    }
    
    /**
     * Returns null when the job manager has no job for the id.
     */
    public Date getNextRunDate(final String id) {
        Date date = null;
        final TransactionScheduler job = TransactionManager.jobManager.getJob(id);
        if (job != null) {
            date = job.getNextRun();
        }
        return date;
    }
    
    public int getTransactionCount() {
        return this.transactions.size();
    }
    
    /**
     * Collects summaries of every cached transaction that uses the OpenPGP key id. The match
     * itself is decided by KeyReference.usesOpenPgpKey.
     */
    public List getSummariesByOpenPgpKey(final String keyId) {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            for (final String id : this.transactions.keySet()) {
                final KeyReference transaction = this.transactions.get(id);
                if (transaction.usesOpenPgpKey(keyId)) {
                    list.add(new TransactionSummary(transaction));
                }
            }
        }
        return list;
    }
    
    /**
     * Collects summaries of every cached transaction for which usesPartner matches the partner id.
     */
    public List getSummariesByPartner(final String partnerId) {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            for (final String id : this.transactions.keySet()) {
                final KeyReference transaction = this.transactions.get(id);
                if (transaction.usesPartner(partnerId)) {
                    list.add(new TransactionSummary(transaction));
                }
            }
        }
        return list;
    }
    
    /**
     * Collects summaries of every cached transaction for which usesSshKey matches the SSH key id.
     */
    public List getSummariesBySshKey(final String keyId) {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            for (final String id : this.transactions.keySet()) {
                final KeyReference transaction = this.transactions.get(id);
                if (transaction.usesSshKey(keyId)) {
                    list.add(new TransactionSummary(transaction));
                }
            }
        }
        return list;
    }
    
    /**
     * Collects summaries of every cached transaction for which usesSslCertificate matches the
     * certificate alias.
     */
    public List getSummariesBySslCertificate(final String alias) {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            for (final String id : this.transactions.keySet()) {
                final KeyReference transaction = this.transactions.get(id);
                if (transaction.usesSslCertificate(alias)) {
                    list.add(new TransactionSummary(transaction));
                }
            }
        }
        return list;
    }
    
    /**
     * Ids of cached transactions that report isScheduled, gathered under the map lock.
     */
    public List getScheduledTransactionIds() {
        final ArrayList<String> list = new ArrayList<String>();
        synchronized (this.transactions) {
            final Iterator<KeyReference> iterator = this.transactions.values().iterator();
            while (iterator.hasNext()) {
                final KeyReference transaction = iterator.next();
                if (transaction.isScheduled()) {
                    list.add(transaction.getId());
                }
            }
        }
        return list;
    }
    
    public KeyReference getTransaction(final String id) {
        return this.transactions.get(id);
    }
    
    /**
     * A snapshot copy of the cached ids.
     */
    public List getTransactionIds() {
        return new ArrayList<String>(this.transactions.keySet());
    }
    
    /**
     * True only when an enabled transaction names this partner as its destination and its
     * destination is active. The loop stops at the first match. partnerId must not be null, since
     * equals is called on it.
     */
    public boolean isActiveDestinationPartner(final String partnerId) {
        boolean found;
        synchronized (this.transactions) {
            found = false;
            final Iterator<KeyReference> iterator = this.transactions.values().iterator();
            while (iterator.hasNext() && !found) {
                final KeyReference transaction = iterator.next();
                if (partnerId.equals(transaction.getDestinationPartnerId()) && transaction.isDestinationActive() && !transaction.isDisabled()) {
                    found = true;
                }
            }
        }
        return found;
    }
    
    /**
     * True when any cached transaction names this partner's id as source or destination, whether
     * or not the transaction is enabled or the side is active. The loop stops at the first match.
     */
    public boolean isPartnerReferenced(final Partner partner) {
        boolean found;
        synchronized (this.transactions) {
            found = false;
            final Iterator<KeyReference> iterator = this.transactions.values().iterator();
            while (iterator.hasNext() && !found) {
                final KeyReference transaction = iterator.next();
                if (transaction.getSourcePartnerId().equals(partner.getId())) {
                    found = true;
                }
                else {
                    if (!transaction.getDestinationPartnerId().equals(partner.getId())) {
                        continue;
                    }
                    found = true;
                }
            }
        }
        return found;
    }
    
    /**
     * Same test as isActiveDestinationPartner, applied to the source side.
     */
    public boolean isActiveSourcePartner(final String partnerId) {
        boolean found;
        synchronized (this.transactions) {
            found = false;
            final Iterator<KeyReference> iterator = this.transactions.values().iterator();
            while (iterator.hasNext() && !found) {
                final KeyReference transaction = iterator.next();
                if (partnerId.equals(transaction.getSourcePartnerId()) && transaction.isSourceActive() && !transaction.isDisabled()) {
                    found = true;
                }
            }
        }
        return found;
    }
    
    /**
     * Returns true at the first cached transaction with an executing job. The map lock is held for
     * the whole scan, including the job manager calls.
     */
    public boolean isAnyRunning() {
        synchronized (this.transactions) {
            final Iterator<KeyReference> iterator = this.transactions.values().iterator();
            while (iterator.hasNext()) {
                if (TransactionManager.jobManager.isJobRunning(iterator.next().getId())) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Puts the given partner object into every cached transaction that references its id. A
     * transaction that uses the partner on both sides gets it on both.
     */
    public void partnerUpdated(final Partner partner) {
        final String partnerId = partner.getId();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.getSourcePartnerId().equals(partnerId)) {
                    transaction.setSourcePartner(partner);
                }
                if (transaction.getDestinationPartnerId().equals(partnerId)) {
                    transaction.setDestinationPartner(partner);
                }
            }
        }
    }
    
    /**
     * Inbound transactions whose connection matches the type and value, as decided by
     * usesConnection.
     */
    public List getInboundSummaries(final ConnectionType connectionType, final String value) {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.getDirection() == Direction.INBOUND && transaction.usesConnection(connectionType, value)) {
                    list.add(new TransactionSummary(transaction));
                }
            }
        }
        return list;
    }
    
    /**
     * Outbound counterpart of getInboundSummaries.
     */
    public List getOutboundSummaries(final ConnectionType connectionType, final String value) {
        final ArrayList<TransactionSummary> list = new ArrayList<TransactionSummary>();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.getDirection() == Direction.OUTBOUND && transaction.usesConnection(connectionType, value)) {
                    list.add(new TransactionSummary(transaction));
                }
            }
        }
        return list;
    }
    
    /**
     * All matching transactions are collected under the lock first. If any of them has an
     * executing job, the whole call fails before anything is deleted. The deletion itself runs
     * after the lock is released.
     */
    protected void deleteTransactionsForOpenPgpKey(final PgpKey key, final Requester user) throws ServerException, CertificateOperationException {
        final ArrayList<KeyReference> list = new ArrayList<KeyReference>();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.usesOpenPgpKey(key.getKeyId())) {
                    if (TransactionManager.jobManager.isJobRunning(transaction.getId())) {
                        final String message = "Cannot delete OpenPGP key " + key.getId() + " because a job that references it is currently executing";
                        Logger.warn(message);
                        throw new ServerException(message);
                    }
                    if (list.contains(transaction)) {
                        continue;
                    }
                    list.add(transaction);
                }
            }
        }
        this.deleteTransactions(list, user);
    }
    
    /**
     * Same collect-then-delete pattern for the transactions that use the partner; a running job on
     * any of them aborts before any deletion.
     */
    protected void deleteTransactionsForPartner(final Partner partner, final Requester user) throws ServerException, CertificateOperationException {
        final ArrayList<KeyReference> list = new ArrayList<KeyReference>();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.usesPartner(partner.getId())) {
                    if (TransactionManager.jobManager.isJobRunning(transaction.getId())) {
                        final String message = "Cannot delete partner " + partner.getId() + " because a job that references it is currently executing";
                        Logger.warn(message);
                        throw new ServerException(message);
                    }
                    if (list.contains(transaction)) {
                        continue;
                    }
                    list.add(transaction);
                }
            }
        }
        this.deleteTransactions(list, user);
    }
    
    /**
     * Same collect-then-delete pattern for the transactions that use the SSH key.
     */
    protected void deleteTransactionsForSshKey(final SshKey key, final Requester user) throws ServerException, CertificateOperationException {
        final ArrayList<KeyReference> list = new ArrayList<KeyReference>();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.usesSshKey(key.getKeyId())) {
                    if (TransactionManager.jobManager.isJobRunning(transaction.getId())) {
                        final String message = "Cannot delete SSH key " + key.getId() + " because a job that references it is currently executing";
                        Logger.warn(message);
                        throw new ServerException(message);
                    }
                    if (list.contains(transaction)) {
                        continue;
                    }
                    list.add(transaction);
                }
            }
        }
        this.deleteTransactions(list, user);
    }
    
    /**
     * Same collect-then-delete pattern for transactions that use the certificate, matched by its
     * alias.
     */
    protected void deleteTransactionsForSslCertificate(final ManagedCertificate certificate, final Requester user) throws ServerException, CertificateOperationException {
        final ArrayList<KeyReference> list = new ArrayList<KeyReference>();
        synchronized (this.transactions) {
            for (final KeyReference transaction : this.transactions.values()) {
                if (transaction.usesSslCertificate(certificate.getAlias())) {
                    if (TransactionManager.jobManager.isJobRunning(transaction.getId())) {
                        final String message = "Cannot delete SSL certificate " + certificate.getAlias() + " because a job that references it is currently executing";
                        Logger.warn(message);
                        throw new ServerException(message);
                    }
                    if (list.contains(transaction)) {
                        continue;
                    }
                    list.add(transaction);
                }
            }
        }
        this.deleteTransactions(list, user);
    }
    
    // Id under which the transaction's own destination partner is stored
    private String embeddedDestinationPartnerId(final KeyReference transaction) {
        // For an id of "T1" this yields "T1.dst".
        return transaction.getId() + ".dst";
    }
    
    // Id under which the transaction's own source partner is stored
    private String embeddedSourcePartnerId(final KeyReference transaction) {
        // For an id of "T1" this yields "T1.src".
        return transaction.getId() + ".src";
    }
    
    /**
     * Partners are resolved first; a missing partner throws before the additional keys are
     * rebuilt.
     */
    private void resolveReferences(final KeyReference transaction) throws ServerException {
        this.resolvePartners(transaction);
        this.resolveAdditionalKeys(transaction);
    }
    
    /**
     * Each listed transaction is removed from the DAO and the map, then audited. An id that is not
     * in the map is only warned about. A DAO failure is thrown at once and leaves that transaction
     * and the rest of the list in place. Audit failures are deferred, and the last one is thrown
     * after the whole list has been handled.
     */
    private void deleteTransactions(final List list, final Requester user) throws CertificateOperationException {
        if (list.size() > 0) {
            CertificateOperationException deferred = null;
            for (final KeyReference transaction : (List<KeyReference>) list) {
                final String id = transaction.getId();
                if (!this.transactions.containsKey(id)) {
                    Logger.warn("Attempt to delete unknown Transaction: " + id);
                }
                else {
                    // The datastore delete comes before the map removal, so a datastore failure
                    // leaves the cache entry in place.
                    this.transactionDao.delete(transaction);
                    this.transactions.remove(id);
                    try {
                        TransactionManager.auditManager.logActivity(transaction, user, ActionType.DELETE);
                    }
                    catch (final CertificateOperationException e) {
                        deferred = e;
                    }
                }
                // These two steps run even for an id that is not in the map, so its derived-id
                // partners and its job are removed anyway.
                this.deleteEmbeddedPartners(transaction, user);
                TransactionManager.jobManager.removeTransaction(transaction);
            }
            if (deferred != null) {
                throw deferred;
            }
        }
    }
    
    /**
     * Deletes partners by the derived ids. A ServerException from the partner manager is
     * swallowed, so a transaction without embedded partners causes no error here.
     */
    private void deleteEmbeddedPartners(final KeyReference transaction, final Requester user) {
        // Both deletions share one try block: if the source deletion throws, the destination
        // deletion is skipped.
        try {
            TransactionManager.partnerManager.deletePartnerByName(this.embeddedSourcePartnerId(transaction), user);
            TransactionManager.partnerManager.deletePartnerByName(this.embeddedDestinationPartnerId(transaction), user);
        }
        catch (final ServerException e) {}
    }
    
    /**
     * Copies a transaction under a new id. Embedded partners are copied and saved under ids
     * derived from the new id, so the original's partners are not renamed. The copy's schedule is
     * disabled, and the copy is not handed to the job manager here.
     */
    private KeyReference copyTransaction(final KeyReference original, final String newId, final boolean replace, final Requester user) throws ServerException, DuplicateIdException, CertificateOperationException {
        String replaceMessage = "";
        CertificateOperationException deferred = null;
        final KeyReference copy = new KeyReference(original, true);
        // The copy starts with its schedule disabled, so it does not run until it is enabled.
        copy.getSchedule().setDisabled(true);
        // The new id is set before any derived partner ids are computed, so "T2" as newId gives
        // "T2.src" and "T2.dst".
        copy.setId(newId);
        synchronized (this.transactions) {
            boolean replaced = false;
            try {
                this.checkDuplicateId(copy.getId());
            }
            catch (final DuplicateIdException e) {
                if (!replace) {
                    throw e;
                }
                replaced = true;
                replaceMessage = "replaced existing transaction";
            }
            // Runs whenever replace is set, even when no duplicate exists; deleteEmbeddedPartners
            // swallows the error for missing partners.
            if (replace) {
                this.deleteEmbeddedPartners(copy, user);
            }
            final Partner source = copy.getSourcePartner();
            if (source.isEmbedded()) {
                // A separate Partner object takes the new id; renaming the shared one would also
                // change the original transaction's partner.
                final Partner sourceCopy = new Partner(source);
                sourceCopy.setId(this.embeddedSourcePartnerId(copy));
                copy.setSourcePartnerId(sourceCopy.getId());
                copy.setSourcePartner(sourceCopy);
                try {
                    TransactionManager.partnerManager.savePartner(sourceCopy, false, user);
                }
                catch (final CertificateOperationException e) {
                    deferred = e;
                }
            }
            final Partner destination = copy.getDestinationPartner();
            if (destination.isEmbedded()) {
                final Partner destinationCopy = new Partner(destination);
                destinationCopy.setId(this.embeddedDestinationPartnerId(copy));
                copy.setDestinationPartnerId(destinationCopy.getId());
                copy.setDestinationPartner(destinationCopy);
                try {
                    TransactionManager.partnerManager.savePartner(destinationCopy, false, user);
                }
                catch (final CertificateOperationException e) {
                    deferred = e;
                }
            }
            this.checkAdditionalKeys(copy);
            copy.setModifiedBy(user);
            // replaced is true only when the duplicate check failed and replace was allowed, so it
            // picks update over insert.
            if (replaced) {
                this.transactionDao.update(copy);
            }
            else {
                this.transactionDao.insert(copy);
            }
            this.resolveReferences(copy);
            this.transactions.put(copy.getId(), copy);
        }
        try {
            TransactionManager.auditManager.logActivityWithMessage(copy, user, ActionType.CREATE, replaceMessage);
        }
        catch (final CertificateOperationException e) {
            deferred = e;
        }
        if (deferred != null) {
            deferred.setTransaction(copy);
            throw deferred;
        }
        return copy;
    }
    
    /**
     * Rebuilds the resolved key list from the stored ids. Ids with no key in the OpenPGP manager
     * are dropped silently, unlike in checkAdditionalKeys. A null id list gives an empty key list.
     */
    private void resolveAdditionalKeys(final KeyReference transaction) {
        final ArrayList<PgpKey> keys = new ArrayList<PgpKey>();
        final List keyIds = transaction.getAdditionalKeyIds();
        if (keyIds != null) {
            for (final String keyId : (List<String>) keyIds) {
                final PgpKey key = TransactionManager.openPgpKeyManager.getKey(keyId);
                if (key != null) {
                    keys.add(key);
                }
            }
        }
        transaction.setAdditionalKeys(keys);
    }
    
    /**
     * Looks up both partners by id and sets them on the transaction. If the destination is
     * missing, the source has already been set before the exception.
     */
    private void resolvePartners(final KeyReference transaction) throws ServerException {
        final String sourceId = transaction.getSourcePartnerId();
        final Partner source = TransactionManager.partnerManager.getPartner(sourceId);
        if (source == null) {
            throw new ServerException("Source partner (" + sourceId + ") not found for transaction " + transaction.getId());
        }
        transaction.setSourcePartner(source);
        final String destinationId = transaction.getDestinationPartnerId();
        final Partner destination = TransactionManager.partnerManager.getPartner(destinationId);
        if (destination == null) {
            throw new ServerException("Destination partner (" + destinationId + ") not found for transaction " + transaction.getId());
        }
        transaction.setDestinationPartner(destination);
    }
    
    /**
     * Inserts a transaction whose id is not cached; a duplicate id always throws here, since there
     * is no replace path. Embedded partners are saved under whatever ids they already carry, not
     * the derived ids, while the clean-up before that deletes by derived ids.
     */
    private KeyReference addTransaction(final KeyReference transaction, final Requester user) throws ServerException, DuplicateIdException, CertificateOperationException {
        // Always empty, so the CREATE audit entry has no message.
        String replaceMessage = "";
        CertificateOperationException deferred = null;
        synchronized (this.transactions) {
            this.checkDuplicateId(transaction.getId());
            this.deleteEmbeddedPartners(transaction, user);
            try {
                final Partner source = transaction.getSourcePartner();
                if (source.isEmbedded()) {
                    TransactionManager.partnerManager.savePartner(source, false, user);
                }
            }
            catch (final CertificateOperationException e) {
                deferred = e;
            }
            try {
                final Partner destination = transaction.getDestinationPartner();
                if (destination.isEmbedded()) {
                    TransactionManager.partnerManager.savePartner(destination, false, user);
                }
            }
            catch (final CertificateOperationException e) {
                deferred = e;
            }
            this.checkAdditionalKeys(transaction);
            transaction.setModifiedBy(user);
            this.transactionDao.insert(transaction);
            this.resolveReferences(transaction);
            this.transactions.put(transaction.getId(), transaction);
        }
        try {
            TransactionManager.auditManager.logActivityWithMessage(transaction, user, ActionType.CREATE, replaceMessage);
        }
        catch (final CertificateOperationException e) {
            deferred = e;
        }
        if (deferred != null) {
            deferred.setTransaction(transaction);
            throw deferred;
        }
        return transaction;
    }
    
    /**
     * Fails on the first additional key id the OpenPGP manager cannot find; a null id list passes.
     */
    private void checkAdditionalKeys(final KeyReference transaction) throws ServerException {
        final List keyIds = transaction.getAdditionalKeyIds();
        if (keyIds != null) {
            for (final String keyId : (List<String>) keyIds) {
                if (TransactionManager.openPgpKeyManager.getKey(keyId) == null) {
                    throw new ServerException("Additional encryption key (" + keyId + ") not found for transaction " + transaction.getId());
                }
            }
        }
    }
    
    /**
     * The exception carries the existing transaction's direction, so a caller can report which
     * kind of transaction holds the id.
     */
    private void checkDuplicateId(final String id) throws DuplicateIdException {
        final KeyReference existing = this.getTransaction(id);
        if (existing != null) {
            final DuplicateIdException exception = new DuplicateIdException("Duplicate ID: " + id);
            exception.setDirection(existing.getDirection());
            throw exception;
        }
    }
    
    /**
     * Checks the same lookups as resolvePartners but sets nothing, so it can run before any
     * datastore write.
     */
    private void checkPartners(final KeyReference transaction) throws ServerException {
        final String sourceId = transaction.getSourcePartnerId();
        if (TransactionManager.partnerManager.getPartner(sourceId) == null) {
            throw new ServerException("Source partner (" + sourceId + ") not found for transaction " + transaction.getId());
        }
        final String destinationId = transaction.getDestinationPartnerId();
        if (TransactionManager.partnerManager.getPartner(destinationId) == null) {
            throw new ServerException("Destination partner (" + destinationId + ") not found for transaction " + transaction.getId());
        }
    }
}
