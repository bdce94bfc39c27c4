package diplomat.server.managers;

import diplomat.common.ActionType;
import diplomat.common.DatabaseSpec;
import diplomat.common.SecretKey;
import diplomat.common.KeyCreationParams;
import diplomat.common.ClientConnection;
import diplomat.common.KeyVersionConverter;
import diplomat.common.CertificateInfo;
import diplomat.common.KeyImportRequest;
import diplomat.common.ServerException;
import diplomat.common.PgpKey;
import diplomat.common.KeyFlag;
import diplomat.common.KeyIdFormatter;
import diplomat.common.AuditConstants;
import diplomat.common.KeyReference;
import diplomat.common.KeySet;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.exception.DuplicateKeyException;
import diplomat.common.exceptions.KeyLimitException;
import diplomat.common.errors.ConflictException;
import diplomat.common.exceptions.InvalidPassphraseException;
import diplomat.common.exceptions.FileExistsException;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.common.errors.KeyCreationException;
import diplomat.server.IoUtil;
import diplomat.server.ServerPaths;
import diplomat.server.job.JobScheduler;
import diplomat.server.log.Logger;
import diplomat.server.store.MailStore;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenPgpKeyManager {

    private static OpenPgpKeyManager manager = null;

    /**
     * Live keys indexed by Diplomat key ID (getId). Every view iteration must hold this map's
     * lock.
     */
    private Map keyMap = Collections.synchronizedMap(new Hashtable());
    private TransactionStore keyDatabase;

    private File keyStore;
    /**
     * Deleted keys that are still kept in the database and can be brought back by recoverKeys.
     */
    private List recoverableKeys = Collections.synchronizedList(new ArrayList());
    private MailStore keyFileSystem;

    /**
     * Key ID mapped to its creation thread, from the start of creation until the result or error
     * is taken.
     */
    private Map keyCreationThreadMap = Collections.synchronizedMap(new Hashtable());

    private static ConfigManager configManager;
    private static JobScheduler jobScheduler;
    private static CacheManager passphraseManager;
    private static PartnerManager partnerManager;
    private static TransactionManager transactionManager;
    private static ActivityManager activityManager;

    private OpenPgpKeyManager() {
    }

    /**
     * Return the singleton OpenPgpKeyManager
     */
    public static OpenPgpKeyManager getInstance() {
        // The instance is created on first call.
        if (manager == null) {
            manager = new OpenPgpKeyManager();
        }
        return manager;
    }

    /**
     * Initialize the package variables and load keys into the keyMap
     */
    public void loadKeys(ClientConnection clientConnection) {
        keyFileSystem = IoUtil.getMailStore();
        keyDatabase = TransactionDatastore.getInstance().getDatastore();

        List userKeys = keyDatabase.getPgpKeys();

        //now add keys from the datastore to the cache
        Iterator iterator = userKeys.iterator();
        while (iterator.hasNext()) {
            PgpKey key = (PgpKey) iterator.next();
            // Recoverable (deleted) keys go to a separate list and get no folder. Only live keys
            // enter keyMap.
            if (key.isRecoverable()) {
                recoverableKeys.add(key);
            } else {
                // Runs once for each live key. A refusal here stops loading.
                ensureKeysUnlocked();
                keyMap.put(key.getId(), key);
                keyFileSystem.openKey(key);
            }
        }

        boolean updated = false;
        String activityMessage = "Key updated to V4.0";
        // Iterating a synchronizedMap view requires holding the map's lock.
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey k = (PgpKey) i.next();
                if (!k.isUpdatedToV40()) {
                    updated = updateKeyToV4(k);

                    keyDatabase.updateKey(k);

                    //audit key update
                    try {
                        activityManager.logActivityWithMessage(k, clientConnection, ActionType.UPDATE, activityMessage);
                    } catch (CertificateOperationException e) {
                        Logger.error("Error updating User Activity DB after key update", e);
                    }
                } else if (k.hasLegacyVersion()) {
                    k.setVersion(KeyVersionConverter.convert(k.getVersion()));
                }
            }
        }

        if (updated) {
            Logger.info("Key DB updated to V4.0");
        }

        //Initialize key store directory
        keyStore = ServerPaths.getKeyStoreDirectory();
        // A failure to create the directory is only logged. keyStore is still set, and later
        // archive exports write into it.
        if (!keyStore.exists()) {
            boolean success = keyStore.mkdirs();
            if (!success) {
                Logger.error("Cannot create default keyStore directory: " +
                        keyStore.getAbsolutePath());
            }
        }

        Logger.info(Integer.toString(keyMap.size()) + " OpenPGP keys Initialized");
    }

    /**
     * Initialize the reference variables for managers.
     * This must be called after all managers have been constructed.
     */
    public static void initManagers() {
        // The other methods use these static fields, and loadKeys already calls activityManager,
        // so this must run before them.
        configManager = ConfigManager.getInstance();
        jobScheduler = JobScheduler.getInstance();
        passphraseManager = CacheManager.getInstance();
        partnerManager = PartnerManager.getInstance();
        transactionManager = TransactionManager.getInstance();
        activityManager = ActivityManager.getInstance();
    }

    /**
     * @param keyId                 Unique Diplomat key ID used to identify
     *                              this key to Diplomat
     * @param keyCreationParams     Key Creation parameters converted to a bean
     * @param keyBits               the number of bits in the new key
     * @param name                  the key owner's name
     * @param passphrase            the passphrase string used to generate the secret key
     * @param createNewVersion      If true, new key will replace currentKey.
     * @param ownersPassphrase      rsa keys need true user's passphrase
     * @param expirationTime        the expiration time of the new key
     * @param clientConnection The ClientConnection from which the creation was requested.
     * @throws ServerException     if there is an error preventing key creation
     */
    public void startKeyCreation(String keyId, KeyCreationParams keyCreationParams,
                                 int keyBits, String name, char[] passphrase,
                                 boolean createNewVersion, char[] ownersPassphrase,
                                 long expirationTime, ClientConnection clientConnection)
            throws ServerException {
        // Only when replacing a key is the current one looked up. When it is absent (or not
        // replacing), the ID must be unused and keys must be unlocked.
        SecretKey currentKey = null;
        if (createNewVersion) {
            currentKey = (SecretKey) getKey(keyId);
        }

        if (currentKey == null) {
            // A null currentKey while createNewVersion is true also takes this path, so replacing
            // a missing key behaves like creating a new one.
            ensureKeysUnlocked();
            ensureNoDuplicateId(keyId);
        }

        KeyCreationThread keyCreationThread = new KeyCreationThread(
                this,
                currentKey,
                ownersPassphrase,
                keyId,
                keyCreationParams,
                keyBits,
                name,
                passphrase,
                expirationTime,
                clientConnection);
        //Add this to the queue before starting so the caller can
        //always wait for completion (no thread gets missed)
        synchronized (keyCreationThreadMap) {
            // Only one creation may run per key ID. The entry stays until takeCompletedKey
            // collects the result or the error.
            if (keyCreationThreadMap.get(keyId) != null) {
                throw new ServerException(
                        "There is an ongoing key creation process for key " + keyId);
            }
            keyCreationThreadMap.put(keyId, keyCreationThread);
            keyCreationThread.start();
        }
    }

    /**
     * @param secretKey         A SecretKey to which an advanced subkey will be added.
     * @param keyBits           The number of bits in the advanced subkey.
     * @param expirationDate    The expiration date of the subkey.
     * @param expirationTime    The expiration time of the subkey.
     * @param clientConnection The ClientConnection from which the creation was requested.
     * @throws ServerException
     */
    public void addSubkey(SecretKey secretKey, int keyBits,
                          Date expirationDate, long expirationTime,
                          ClientConnection clientConnection) throws ServerException {
        String keyId = secretKey.getName();
        PgpKey currentKey = (PgpKey) keyMap.get(keyId);
        if (currentKey == null) {
            throw new ServerException("Master key not found: " + keyId);
        }
        if (!(currentKey instanceof SecretKey)) {
            throw new ServerException("Cannot add subkey to public key: " + keyId);
        }
        SecretKey currentSecretKey = (SecretKey) currentKey;

        //If key is referenced in a running job, do not change it
        List allReferences = transactionManager.getTransactions();
        Iterator refIterator = allReferences.iterator();
        KeyReference ref = null;
        while (refIterator.hasNext()) {
            ref = (KeyReference) refIterator.next();
            if (ref.referencesKey(keyId) && jobScheduler.isJobRunning(ref.getName())) {
                String message = "Cannot update key " + keyId + " because a job that references it is currently executing";
                Logger.error(message);
                throw new ServerException(message);
            }
        }

        try {
            // The key file is saved before the thread starts. A KeyCreationException from either
            // step is reported to the caller as a ConflictException carrying the current key.
            IoUtil.saveKeyFile(secretKey, currentSecretKey);

            Thread keyCreationThread = new KeyCreationThread(this, currentSecretKey, keyBits,
                    currentSecretKey.getPassphrase(),
                    expirationDate, expirationTime, clientConnection);
            //Add this to the queue before starting so the caller can
            //always wait for completion (no thread gets missed)
            synchronized (keyCreationThreadMap) {
                if (keyCreationThreadMap.get(keyId) != null) {
                    throw new ServerException(
                            "There is an ongoing key creation process for key " + keyId);
                }
                keyCreationThreadMap.put(keyId, keyCreationThread);
                keyCreationThread.start();                
            }
        }
        catch (KeyCreationException e) {
            Logger.warn("Error creating subkey", e);
            throw new ConflictException(currentSecretKey);
        }
    }

    /**
     * Validates a key's passphrase and prepares the key for deletion.
     * Then robustly deletes the key from the DB and updates the lists.
     *
     * @param keyId                 The key's Diplomat key ID
     * @param passphrase            The key's passphrase
     * @param passphraseValidated   If true, never attempt to validate the passphrase
     * @param clientConnection      The ClientConnection from which the delete was requested.
     * @throws ServerException      if there is an error preventing key removal
     */
    public void deleteKey(String keyId, char[] passphrase, boolean passphraseValidated,
                          ClientConnection clientConnection) throws ServerException {
        PgpKey key = (PgpKey) keyMap.get(keyId);
        if (key == null) {
            throw new ServerException("Key not found in server cache: " + keyId);
        }
        if (configManager.getSettings().isReferenced(key)) {
            throw new ServerException("Key is referenced in the Configuration settings");
        }
        if (!passphraseValidated && (key instanceof SecretKey)) {
            if (!checkPassphrase((SecretKey) key, passphrase)) {
                throw new InvalidPassphraseException("Passphrase is invalid");
            }
        }

        // Failures from the transaction, partner and audit steps are collected rather than thrown,
        // so the key is still fully removed. Only the last one is rethrown at the end.
        CertificateOperationException exception = null;
        try {
            transactionManager.deleteTransactionsForOpenPgpKey(key, clientConnection);
        } catch (CertificateOperationException e) {
            exception = e;
        }
        try {
            partnerManager.deletePartnersUsingKey(key, clientConnection);
        } catch (CertificateOperationException e) {
            exception = e;
        }
        // All checks (existence, configuration reference, passphrase) happen above, so a rejected
        // delete changes nothing.
        keyDatabase.removeKey(key);

        keyMap.remove(key.getId());
        keyFileSystem.closeKey(key);
        // A deleted key is not discarded. It is flagged deleted and written back to the database
        // as a recoverable key, which recoverKeys can later restore.
        key.setDeleted(true);
        
        // An earlier recoverable copy of the same key is dropped first so the list and database
        // hold only the newest deleted version. remove relies on the key's equals.
        if (recoverableKeys.remove(key)) {
            try {
                keyDatabase.removeKey(key);
            } catch (ServerException e) {
                //todo-save backup copies of recoverable keys and
                //use them to cleanup and recover the recoverable keys
                Logger.error("Error deleting existing deleted key (" +
                        key.getName() + ")", e);
            }
        }

        // Re-adding after the flag is set stores the key as deleted. loadKeys then routes it to
        // recoverableKeys instead of keyMap.
        keyDatabase.addKey(key);
        recoverableKeys.add(key);
        
        jobScheduler.releaseEntity(key);

        try {
            activityManager.logActivity(key, clientConnection, ActionType.DELETE);
        } catch (CertificateOperationException e) {
            exception = e;
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Add all the keys in a given key file into the keyMap
     *
     * @param fileName The name of the key file to import
     */
    public ArrayList importPublicKeys(String fileName,
                                List crxKeyList,
                                ClientConnection clientConnection) throws ServerException {
        // Both checks run over the whole request list before anything is written. A limit,
        // mixed-type or duplicate failure therefore imports nothing.
        checkNewKeyLimit(crxKeyList);
        boolean isKeyPairList = validateKeySet(crxKeyList, true);
        CertificateOperationException exception = null;
        ArrayList results = new ArrayList();
        String activityMessage;
        Map keyListMap = new Hashtable();
        Iterator iterator = crxKeyList.iterator();
        while (iterator.hasNext()) {
            KeyImportRequest keyImportRequest = (KeyImportRequest) iterator.next();
            ensureNoDuplicateKeyIds(keyImportRequest);
            PgpKey oldKey = null;
            // KeyFlag.TRUE means the request may replace an existing key of the same name.
            // Otherwise the name must be free.
            if (keyImportRequest.getKeyFlag() == KeyFlag.TRUE) {
                oldKey = getKey(keyImportRequest.getName());
            }
            if (oldKey == null) {
                ensureNoDuplicateId(keyImportRequest.getName());
            } else {
                // A replacement must be the same type as the key it replaces.
                if (keyImportRequest.isKeyPair() != (oldKey instanceof SecretKey)) {
                    String message = isKeyPairList ? "Public Key" : "Key Pair";
                    throw new DuplicateKeyException(message + " named " +
                            keyImportRequest.getName() + " already exists");
                }
            }
            keyImportRequest.setExisting(oldKey);
            keyListMap.put(keyImportRequest.getId(), keyImportRequest);
        }
        // Key pairs and public keys are handed to the mail store through different calls. The
        // second loop then reads each resulting key from its request.
        if (isKeyPairList) {
            keyFileSystem.readKeyPairs(fileName, keyListMap);
        } else {
            keyFileSystem.readPublicKeys(fileName, keyListMap);
        }

        iterator = keyListMap.values().iterator();
        while (iterator.hasNext()) {
            KeyImportRequest keyImportRequest = (KeyImportRequest) iterator.next();
            PgpKey key = keyImportRequest.getKey();
            PgpKey oldKey;
            // Each stored key records the connection that imported it as its owner.
            key.setOwner(clientConnection);
            oldKey = getKey(key.getId());
            activityMessage = "";
            if (oldKey != null) {
                archiveAndReplaceKey(oldKey, keyImportRequest.getMode(), key, clientConnection);
                activityMessage = "replaced existing key";
            } else {
                keyDatabase.addKey(key);
                keyMap.put(key.getId(), key);
            }
            results.add(new CertificateInfo(key));
            try {
                activityManager.logActivityWithMessage(key, clientConnection, ActionType.IMPORT, activityMessage);
            } catch (CertificateOperationException e) {
                exception = e;
            }
        }
        Logger.info("Public key file \"" + fileName + "\" imported by " +
                clientConnection.toString());
        if (exception != null) {
            // Audit failures do not stop the import. The last failure is thrown with the full
            // result list attached.
            exception.setResults(results);
            throw exception;
        }
        return results;
    }

    /**
     * Merge keys into the key store.
     *
     * @param keyList           The PgpKey objects to be merged.
     * @param clientConnection  The ClientConnection from which the import was requested.
     * @param overwrite         Indicates whether to overwrite existing keys
     * @param result        String for the result of the import.
     */
    public void mergeKeys(List keyList, ClientConnection clientConnection, boolean overwrite, StringBuffer result)
            throws ServerException {
        CertificateOperationException exception = null;
        PgpKey originalKey = null;
        ActionType auditAction = null;
        Iterator iterator = keyList.iterator();
        while (iterator.hasNext()) {
            PgpKey key = (PgpKey) iterator.next();
            auditAction = null;
            // Recoverable keys in the list are ignored entirely, with no result line and no audit
            // record.
            if (!key.isRecoverable()) {
                originalKey = getKey(key.getName());
                if (originalKey != null) {
                    // Without overwrite, an existing key of the same name is left alone and only a
                    // note is appended to the result.
                    if (overwrite) {
                        // On overwrite, the database, map and folder all move to the new key. The
                        // map entry is re-keyed because the two IDs may differ.
                        keyDatabase.updateKey(key);
                        keyMap.remove(originalKey.getId());
                        keyMap.put(key.getId(), key);
                        keyFileSystem.closeKey(originalKey);
                        keyFileSystem.openKey(key);
                        result.append("OpenPGP key replaced: " + originalKey.getName() + "\n");
                        auditAction = ActionType.UPDATE;
                    } else {
                        result.append("OpenPGP key " + originalKey.getName() +
                                " not overwritten" + "\n");
                    }
                } else {
                    keyDatabase.addKey(key);
                    keyMap.put(key.getId(), key);
                    keyFileSystem.openKey(key);
                    result.append("OpenPGP key added: " + key.getName() + "\n");
                    auditAction = ActionType.MERGE;
                }
            }
            //audit the activity of merging each key
            if (auditAction != null) {
                try {
                    activityManager.logActivity(key, clientConnection, auditAction);
                } catch (CertificateOperationException e) {
                    exception = e;
                }
            }
        }
        // Every key is processed before any audit failure is thrown. Only the last one is kept.
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Construct a list of keys and move the physical files to the key store
     *
     * @param crxKeyList A List of KeyImportRequest objects for the keys to be recovered.
     * @param clientConnection The ClientConnection from which the recovery was requested.
     * @return An ArrayList of CertificateInfo objects.
     */
    public ArrayList recoverKeys(List crxKeyList, ClientConnection clientConnection) throws ServerException {
        checkNewKeyLimit(crxKeyList);
        validateKeySet(crxKeyList, false);

        ArrayList keyList = new ArrayList();
        Iterator iterator = crxKeyList.iterator();
        while (iterator.hasNext()) {
            KeyImportRequest keyImportRequest = (KeyImportRequest) iterator.next();
            String keyName = keyImportRequest.getName();
            PgpKey foundKey = findRecoverableKey(keyImportRequest.getId(), keyImportRequest.isKeyPair());

            // A request with no matching recoverable key of the same type is skipped silently and
            // left out of the results.
            if (foundKey != null) {
                // The recovered key takes the requested name before the duplicate checks, so those
                // checks run against the new name.
                foundKey.setName(keyName);
                ensureNoDuplicateKeyIds(keyImportRequest);
                PgpKey oldKey = null;
                if (keyImportRequest.getKeyFlag() == KeyFlag.TRUE) {
                    oldKey = getKey(keyName);
                }
                if (oldKey == null) {
                    ensureNoDuplicateId(keyName);
                } else {
                    if (keyImportRequest.isKeyPair() != (oldKey instanceof SecretKey)) {
                        String message = keyImportRequest.isKeyPair() ? "Public Key" : "Key Pair";
                        throw new DuplicateKeyException(message + " named " +
                                keyName + " already exists");
                    }
                }
                if ((foundKey instanceof SecretKey)) {
                    char[] keyPassphrase = ((SecretKey)foundKey).getPassphrase();
                    // The passphrase must match the stored one exactly. A single mismatch aborts
                    // the whole recovery before any file or database change.
                    if (!Arrays.equals(keyPassphrase, keyImportRequest.getPassphrase())) {
                        throw new ServerException("Passphrase is not valid for key ID "
                                + KeyIdFormatter.format(keyImportRequest.getId()));
                    }
                }
                keyList.add(foundKey);
            }
        }

        // Move key files to key store
        keyFileSystem.openKeys(keyList);

        String activityMessage = "Key updated to V4.0";
        CertificateOperationException exception = null;
        ArrayList results = new ArrayList();
        iterator = keyList.iterator();
        while (iterator.hasNext()) {
        	PgpKey key = (PgpKey) iterator.next();
        	String existingKeyId = key.getId();
        	String recoverMessage = "";
        	// Any live key with the same ID is taken out of the map. It is replaced by the
        	// recovered key at the same ID below, and its database record is updated instead of
        	// added.
        	PgpKey existingKey = (PgpKey) keyMap.remove(existingKeyId);

        	if (!key.isUpdatedToV40()) {
                updateKeyToV4(key);
                //audit key update
                try {
                    activityManager.logActivityWithMessage(key, clientConnection, ActionType.UPDATE, activityMessage);
                } catch (CertificateOperationException e) {
                    exception = e;
                }
            } else if (key.hasLegacyVersion()) {
                key.setVersion(KeyVersionConverter.convert(key.getVersion()));
            }
        	
        	//remove key from recoverable keys database and list
        	keyDatabase.removeKey(key);
        	recoverableKeys.remove(key);
        	key.setDeleted(false);

        	key.setOwner(clientConnection);

        	if (existingKey != null) {
                keyDatabase.updateKey(key);
                recoverMessage = "replaced existing key";
            } else {
                keyDatabase.addKey(key);
            }

        	keyMap.put(existingKeyId, key);
        	results.add(new CertificateInfo(key));

        	try {
                activityManager.logActivityWithMessage(key, clientConnection, ActionType.RECOVER, recoverMessage);
            } catch (CertificateOperationException e) {
                exception = e;
            }
        }
        if (exception != null) {
        	// Partial results are attached so the caller can see which keys were recovered despite
        	// an audit failure.
        	exception.setResults(results);
        	throw exception;
        }
        return results;
    }

    /**
     * Restore all keys from a backup-produced List of PgpKey objects.
     *
     * @param keyList           The PgpKey objects to be restored
     * @param clientConnection  The ClientConnection from which the restore was requested.
     */
    public void restoreKeys(List keyList, ClientConnection clientConnection) throws ServerException {
        // Everything is discarded before restoring. The collections are replaced with new
        // instances rather than cleared, so copies handed out earlier are not affected.
        keyDatabase.deleteAllPgpKeys();
        recoverableKeys = Collections.synchronizedList(new ArrayList());
        keyMap = Collections.synchronizedMap(new Hashtable());
        keyFileSystem.closeAllKeys();
        Logger.info("OpenPGP key database cleared by " + clientConnection.toString());

        String activityMessage = "";
        CertificateOperationException exception = null;

        Iterator iterator = keyList.iterator();
        while (iterator.hasNext()) {
            PgpKey key = (PgpKey) iterator.next();
            activityMessage = "";
            // The backup list mixes live and recoverable keys, and each goes back to the same
            // place it came from.
            if (key.isRecoverable()) {
                keyDatabase.addKey(key);
                recoverableKeys.add(key);
                activityMessage = "Key in recoverable keys list";
            } else {
                ensureKeysUnlocked();
                keyDatabase.addKey(key);
                keyMap.put(key.getId(), key);
                keyFileSystem.openKey(key);
            }
            try {
                activityManager.logActivityWithMessage(key, clientConnection, ActionType.RESTORE, activityMessage);
            } catch (CertificateOperationException e) {
                exception = e;
            }
        }

        boolean updated = false;
        activityMessage = "Key updated to V4.0";
        // This pass matches the version pass in loadKeys, but audit failures are collected and
        // thrown instead of only logged.
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey k = (PgpKey) i.next();
                if (!k.isUpdatedToV40()) {
                    updated = updateKeyToV4(k);
                    keyDatabase.updateKey(k);

                    //audit key update
                    try {
                        activityManager.logActivityWithMessage(k, clientConnection, ActionType.UPDATE, activityMessage);
                    } catch (CertificateOperationException e) {
                        exception = e;
                    }
                } else if (k.hasLegacyVersion()) {
                    k.setVersion(KeyVersionConverter.convert(k.getVersion()));
                }
            }
        }

        if (updated) {
            Logger.info("Key DB updated to V4.0");
        }

        Logger.info("OpenPGP keys restored by " + clientConnection.toString());
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Get a key created by a thread from the keyCreationThreadMap.
     * If the thread has not completed or there is no thread,
     * return null. Clean up the thread map once a key has been
     * stored. Throw an exception if the key could not be stored
     * or there is no thread to return a key.
     *
     * @param keyId Unique Diplomat key ID used to identify
     *              this key to Diplomat
     *
     * @return A newly created key, or null if not yet ready
     */
    public SecretKey takeCompletedKey(String keyId) throws ServerException {
        // The lock matches the one held in startKeyCreation and addSubkey, so an entry is never
        // read while it is being registered or started.
        synchronized (keyCreationThreadMap) {
            KeyCreationThread keyCreationThread =
                    (KeyCreationThread) keyCreationThreadMap.get(keyId);
            if (keyCreationThread == null) {
                throw new ServerException(
                        "There is no key creation process for key " + keyId);
            }
            // A running thread yields null rather than blocking. The map entry is kept so the same
            // ID can be polled again.
            if (keyCreationThread.isAlive()) {
                return null;
            }
            SecretKey secretKey = keyCreationThread.getResult();
            // The key only counts as ready once it is both returned by the thread and stored in
            // keyMap. If either is missing and the thread reported no error, the entry stays in
            // the map and null is returned, so the caller keeps polling and a new creation for
            // this ID is still refused.
            if (secretKey == null || keyMap.get(keyId) == null) {
                ServerException serverException = keyCreationThread.getError();
                // An entry is removed only on success or on a reported error. Until then,
                // startKeyCreation and addSubkey reject any new creation for this ID.
                if (serverException != null) {
                    keyCreationThreadMap.remove(keyId);
                    throw serverException;
                }
                return null;
            }
            keyCreationThreadMap.remove(keyId);
            return secretKey;
        }
    }

    /**
     * Get the two keys(s) for a key Pair.
     *
     * @param keyPair The keyPair to have resolved keys from the KeyManager keyMap set.
     */
    public void resolveKeyPair(KeySet keyPair) {
        // "No Key Selected" means no key. Any other ID is looked up, and an unknown one sets the
        // key to null. The IDs must not be null.
        if (!keyPair.getPublicKeyId().equals("No Key Selected")) {
            keyPair.setPublicKey(getKey(keyPair.getPublicKeyId()));
        }
        if (!keyPair.getSecretKeyId().equals("No Key Selected")) {
            keyPair.setSecretKey(getKey(keyPair.getSecretKeyId()));
        }
    }

    /**
     * Export the specified public key
     *
     * @param keyId              The key's PGP ID
     * @param addArmorHeaders    Add ASCII armor headers to the message block
     * @param keyAbsolutePath    the absolute path to the output file
     * @param overwrite          overwrites an existing file
     * @param clientConnection The ClientConnection from which the export was requested.
     * @throws ServerException if there is an error preventing export
     */
    public void exportPublicKey(String keyId, boolean addArmorHeaders,
                                String keyAbsolutePath, boolean overwrite,
                                ClientConnection clientConnection)
            throws ServerException {
        // The existing-file check runs before the lookup and only when overwrite is false.
        if (!overwrite) {
            File targetFile = new File(keyAbsolutePath);
            if (targetFile.exists()) {
                throw new FileExistsException(keyAbsolutePath);
            }
        }
        PgpKey key = (PgpKey) keyMap.get(keyId);
        if (key == null) {
            throw new ServerException("Export public key - key not found: " + keyId);
        }
        keyFileSystem.exportPublicKey(key, addArmorHeaders, keyAbsolutePath);

        String activityMessage = "";
        // For a secret key only its public part is exported, and the audit entry says so.
        if (key instanceof SecretKey) {
            activityMessage = "public key only";
        }
        // Unlike the import and delete paths, an audit failure here propagates after the file has
        // been written.
        activityManager.logActivityWithMessage(key, clientConnection, ActionType.EXPORT, activityMessage);
    }

    /**
     * Export the specified secret key
     * @param keyId             The key's PGP ID in hexadecimal format
     * @param passphrase        the passphrase string used to export the secret key
     * @param addArmorHeaders   Add ASCII armor headers to the message block
     * @param keyAbsolutePath   the absolute path to the output file
     * @param overwrite         overwrites an existing file
     * @param clientConnection  The ClientConnection from which the export was requested.
     * @throws ServerException  if there is an error preventing export
     */
    public void exportSecretKey(String keyId, char[] passphrase,
                                boolean addArmorHeaders,
                                String keyAbsolutePath, boolean overwrite,
                                ClientConnection clientConnection)
            throws ServerException {
        if (!overwrite) {
            File targetFile = new File(keyAbsolutePath);
            if (targetFile.exists()) {
                throw new FileExistsException(keyAbsolutePath);
            }
        }
        PgpKey key = (PgpKey) keyMap.get(keyId);
        if (key == null) {
            throw new ServerException("Export secret key - key not found: " + keyId);
        }
        if (!(key instanceof SecretKey)) {
            throw new ServerException("Export secret key - key not secret: " + keyId);
        }
        SecretKey currentKey = (SecretKey) key;
        // A wrong passphrase aborts the export before any file is written.
        if (!(checkPassphrase(currentKey, passphrase))) {
            throw new ServerException("Passphrase is invalid");
        }
        keyFileSystem.exportSecretKey(currentKey, addArmorHeaders, keyAbsolutePath);
        activityManager.logActivityWithMessage(currentKey, clientConnection, ActionType.EXPORT, "");
    }

    /**
     * Retrieve key object with given appId value
     *
     * @param keyId  The key's Diplomat ID
     * @return the key object
     */
    public PgpKey getKey(String keyId) {
        return (PgpKey) keyMap.get(keyId);
    }

    /**
     * Return all keys in a List of PgpKey objects
     */
    public List getAllKeys() {
        // A snapshot copy, so callers may iterate without holding the map's lock.
        return new ArrayList(keyMap.values());
    }

    public File getKeyStoreDirectory() {
        return keyStore;
    }

    /**
     * Return all recoverable keys in the form of a list of KeyImportRequest objects
     */
    public ArrayList getRecoverableKeys() {
        // The recoverable list is copied first so validation does not iterate the shared list.
        List recoverableKeysCopy = new ArrayList(recoverableKeys);
        return validateImportedKeys(recoverableKeysCopy);
    }

    /** Return the number of keys in the key DB */
    public int getKeyCount() {
        return keyMap.size();
    }

    /** Return all public keys in the key store */
    public ArrayList getPublicKeys() {
        ArrayList returnKeys = new ArrayList();
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey key = (PgpKey) i.next();
                if (!(key instanceof SecretKey)) {
                    returnKeys.add(new CertificateInfo(key));
                }
            }
        }
        return returnKeys;
    }

    /** Return all enabled public keys in the key store */
    public ArrayList getEnabledPublicKeys() {
        ArrayList returnKeys = new ArrayList();
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey key = (PgpKey) i.next();
                if (key.isEnabled() && !(key instanceof SecretKey)) {
                    returnKeys.add(new CertificateInfo(key));
                }
            }
        }
        return returnKeys;
    }

    /** Return all disabled public keys in the key store */
    public ArrayList getDisabledPublicKeys() {
        ArrayList returnKeys = new ArrayList();
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey key = (PgpKey) i.next();
                if (key.isDisabled() && !(key instanceof SecretKey)) {
                    returnKeys.add(new CertificateInfo(key));
                }
            }
        }
        return returnKeys;
    }

    /** Return all secret keys in the key store */
    public ArrayList getSecretKeys() {
        ArrayList returnKeys = new ArrayList();
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey key = (PgpKey) i.next();
                if (key instanceof SecretKey) {
                    returnKeys.add(new CertificateInfo(key));
                }
            }
        }
        return returnKeys;
    }

    /** Return all enabled secret keys in the key store */
    public ArrayList getEnabledSecretKeys() {
        ArrayList returnKeys = new ArrayList();
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey key = (PgpKey) i.next();
                if (key.isEnabled() && key instanceof SecretKey) {
                    returnKeys.add(new CertificateInfo(key));
                }
            }
        }
        return returnKeys;
    }

    /** Return all disabled secret keys in the key store */
    public ArrayList getDisabledSecretKeys() {
        ArrayList returnKeys = new ArrayList();
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey key = (PgpKey) i.next();
                if (key.isDisabled() && key instanceof SecretKey) {
                    returnKeys.add(new CertificateInfo(key));
                }
            }
        }
        return returnKeys;
    }


    /**
     * Build an ArrayList containing the keys in a file.
     *
     * @param fileName The name of the file containing the keys.
     * @return An ArrayList containing the KeyImportRequest.
     */
    public ArrayList loadKeysFromFile(String fileName) {
        List keys = keyFileSystem.listKeyFile(fileName);
        return validateImportedKeys(keys);

    }

    /**
     * Generate an exception if a key ID
     * of a key already exists in the keyMap
     *
     * @param appKeyId Unique Diplomat key ID used to identify
     *                   this key to Diplomat
     * @throws DuplicateIdException if there is a duplicate key ID
     */
    public void ensureNoDuplicateId(String appKeyId) throws DuplicateIdException {
        PgpKey key = (PgpKey) keyMap.get(appKeyId);
        if (key != null) {
            DuplicateIdException duplicateIdException =
                    new DuplicateIdException("Duplicate Diplomat ID: " + appKeyId);
            // The exception records whether the clashing key is secret, so callers can tell a
            // same-type duplicate from a type conflict.
            duplicateIdException.setSecretKey(key instanceof SecretKey);
            throw duplicateIdException;
        }
    }

    /**
     * Validates the passphrase of a secret key in the key store.
     *
     * @param keyId         The key's Diplomat key ID
     * @param passphrase    The key's passphrase
     * @return False if the passphrase is not valid, otherwise true.
     * @throws ServerException   if the key is not found or is not a secret key.
     */
    public boolean validatePassphrase(String keyId, char[] passphrase)
            throws ServerException {
        PgpKey key = (PgpKey) keyMap.get(keyId);
        if (key == null) {
            throw new ServerException("Master key not found: " + keyId);
        }
        if (!(key instanceof SecretKey)) {
            throw new ServerException("Cannot validate passphrease of public key: " + keyId);
        }
        SecretKey currentKey = (SecretKey) key;
        if (!checkPassphrase(currentKey, passphrase)) {
            return false;
        }
        return true;
    }

    public void saveKeys(String databaseName, List keys) {
        keyFileSystem.writeKeyFile(databaseName, keys);
    }

    /**
     * Validates the passphrase of a recoverable secret key.
     *
     * @param pgpKeyId The PGP key long ID of the recoverable key
     * @param passphrase The key's passphrase
     * @return True if the passphrase is valid.
     * @throws ServerException if the key is not found or is not a secret key
     */
    public boolean validateRecoverablePassphrase(long pgpKeyId, char[] passphrase)
            throws ServerException {
        // Only secret keys are searched.
        PgpKey key = findRecoverableKey(pgpKeyId, true);
        if (key == null) {
            throw new ServerException("Recoverable key not found: " + Long.toString(pgpKeyId));
        }
        if (!(key instanceof SecretKey)) {
            throw new ServerException("Cannot validate passphrase of public key: " +
                    Long.toString(pgpKeyId));
        }
        SecretKey currentKey = (SecretKey) key;
        if (!checkPassphrase(currentKey, passphrase)) {
            return false;
        }
        return true;
    }

    /**
     * Adds a master key to the keyMap and updates the database and users file
     *
     * @param key            A reference to the master key
     * @param clientConnection  The ClientConnection from which the creation thread was started.
     * @param currentMasterKey  If this key is being regenerated, the currentMasterKey
     *                          references the original key.
     * @param ownersPassphrase  a char array containing the passphrase to the currentMasterKey
     */
    void finishMasterKeyCreation(SecretKey key,
                                 ClientConnection clientConnection,
                                 SecretKey currentMasterKey,
                                 char[] ownersPassphrase)
            throws ServerException {

        // The owner and complete flag are set before the key is stored, so a polling
        // takeCompletedKey never returns an incomplete key.
        key.setOwner(clientConnection);
        key.setComplete(true);
        String activityMessage = "";
        if (currentMasterKey != null) {
            // Replacement goes through archiveAndReplaceKey, which exports the old key with
            // ownersPassphrase. A wrong passphrase throws there and keeps the old key.
            archiveAndReplaceKey(currentMasterKey, ownersPassphrase, key, clientConnection);
            activityMessage = "replaced existing key";
        } else {
            //Add the key to the keystore databases
            keyDatabase.addKey(key);
            keyMap.put(key.getId(), key);
        }

        // An audit failure is only logged, so a created key is never reported as failed for that
        // reason.
        try {
            activityManager.logActivityWithMessage(key,
                    clientConnection, ActionType.CREATE, activityMessage);
        } catch (CertificateOperationException e) {
            Logger.error("Error User Activity DB during master key creation");
        }
    }

    /**
     * Stores a master key to which a subkey has been added
     *
     * @param key         A reference to the master key
     * @param clientConnection The ClientConnection from which the creation thread was started.
     */
    void finishSubkeyCreation(SecretKey key, ClientConnection clientConnection) {

        key.setOwner(clientConnection);
        keyDatabase.updateKey(key);

        // As in master key creation, an audit failure is only logged.
        try {
            activityManager.logActivity(key, clientConnection, ActionType.ADD_SUBKEY);
        } catch (CertificateOperationException e) {
            Logger.error("Error User Activity DB during subkey creation");
        }
    }

    /**
     * If the key is in the key store and is a SecretKey, set the key in the
     * DatabaseSpec.
     *
     * @param db The DatabaseSpec containing data needed to interact with a user's database.
     */
    public void resolveSelectedKey(DatabaseSpec db) {
        // Only a secret key is set. A public key or unknown ID leaves the DatabaseSpec unchanged.
        if (!db.getKeyId().equals("No Key Selected")) {
            PgpKey k = getKey(db.getKeyId());
            if (k instanceof SecretKey) {
                db.setKey((SecretKey) k);
            }
        }
    }

    /**
     * Determines if the key Id refers to a usable key.
     *
     * @param name The the key Id.
     * @return true if no key is selected or a key with this Id exists, otherwise false.
     */
    protected boolean isKeyAvailable(String name) {
        // "No Key Selected" counts as available, since nothing needs to exist for it.
        if (!name.equals("No Key Selected") && getKey(name) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the passphrase manager to verify that keys may be added.
     */
    private void ensureKeysUnlocked() {
        passphraseManager.verify();
    }

    /**
     * Generates an exception if the number of keys being added to the
     * key store will exceed the maximum capacity of the key store.
     *
     * @param additionalKeys The number of keys being added to the key store.
     * @throws KeyLimitException The exception thrown when the maximum key
     *                           count is reached.
     */
    private void checkKeyLimit(int additionalKeys) throws KeyLimitException {
        passphraseManager.checkLimit(additionalKeys);
    }

    /**
     * Generates an exception if the number of new keys being added to the
     * key store will exceed the maximum capacity of the key store.
     * Keys are considered "new" if they do not replace a current key
     * (keyFlag != true).
     *
     * @param importRequests The import requests of the keys to be merged into the key store.
     * @throws KeyLimitException The exception thrown when the maximum key
     *                           count is reached.
     */
    private void checkNewKeyLimit(List importRequests)
            throws KeyLimitException {
        int cnt = 0;
        Iterator itr = importRequests.iterator();
        while (itr.hasNext()) {
            KeyImportRequest keyRequest = (KeyImportRequest) itr.next();
            // Only requests that replace an existing key (KeyFlag.TRUE) are left out of the
            // limit. Example: 5 requests with 2 replacing leads to checkLimit(3).
            if (keyRequest.getKeyFlag() != KeyFlag.TRUE || getKey(keyRequest.getName()) == null) {
                cnt++;
            }
        }
        checkKeyLimit(cnt);
    }

    /**
     * Search for a key in the recoverable keys list and return a
     * matching key or null.
     *
     * @param pgpKeyId The PGP key long ID to find a key for.
     * @param isSecret Flag indicating that the key requested is a secret key (true).
     * @return The recoverable key matching the keyId, or null.
     */
    private PgpKey findRecoverableKey(long pgpKeyId, boolean isSecret) {
        synchronized (recoverableKeys) {
            PgpKey key = null;
            for (Iterator i = recoverableKeys.iterator(); i.hasNext();) {
                PgpKey recKey = (PgpKey) i.next();
                // The same long ID can exist both as a public key and as a secret key, so the type
                // must match too. The first match wins.
                if (recKey.getIdLong() == pgpKeyId &&
                        ((recKey instanceof SecretKey) == isSecret)) {
                    key = recKey;
                    break;
                }
            }
            return key;
        }
    }

    /**
     * Make a copy of a key by exporting it to the key store and then
     * replace it with a another.
     *
     * @param oldKey The PgpKey to be archived and replaced.
     * @param passphrase The old key's passphrase, if it is a SecretKey.
     * @param newKey The PgpKey used to replace the oldKey.
     * @param clientConnection The ClientConnection from which the call
     *                         was initiated.
     * @throws ServerException When the export fails.
     */
    private void archiveAndReplaceKey(PgpKey oldKey, char[] passphrase,
                                      PgpKey newKey,
                                      ClientConnection clientConnection)
            throws ServerException {
        // Example name: <keyStore>/<oldKey id>.<timestamp>.asc. ASCII armor is always on and an
        // existing file with the same name is overwritten.
        String backupKeyName = keyStore.getAbsolutePath()
                + File.separator
                + oldKey.getId()
                + "."
                + AuditConstants.DATE_FORMAT.format(new Date()) + ".asc";
        // The backup is written before the database and map change, so a failed export (for
        // example a wrong passphrase for a secret key) leaves the old key in place. The export
        // also records its own EXPORT activity.
        if (oldKey instanceof SecretKey) {
            exportSecretKey(oldKey.getId(), passphrase, true,
                    backupKeyName, true, clientConnection);
        } else {
            exportPublicKey(oldKey.getId(), true,
                    backupKeyName, true, clientConnection);
        }
        //update the keystore with the new key
        keyDatabase.updateKey(newKey);
        // The old and new keys may carry different IDs, so the old entry is removed explicitly
        // rather than relying on put to replace it.
        keyMap.remove(oldKey.getId());
        keyMap.put(newKey.getId(), newKey);
    }

    /**
     * Validate the use of keys in a list of PgpKey objects.
     *
     * @param keys The List of PgpKey objects to be validated. These
     *             are keys from either the file system or are recoverable.
     * @return An ArrayList of KeyImportRequest objects for the keys.
     */
    private ArrayList validateImportedKeys(List keys) {
        // Problems are recorded as flags on each request instead of thrown, so the caller gets the
        // whole list back classified.
        ArrayList returnKeyList = KeyImportRequest.fromList(keys);
        Iterator iterator = returnKeyList.iterator();
        while (iterator.hasNext()) {
            KeyImportRequest keyImportRequest = (KeyImportRequest) iterator.next();
            try {
                ensureNoDuplicateKeyIds(keyImportRequest);
                try {
                    ensureNoDuplicateId(keyImportRequest.getName());
                } catch (DuplicateIdException e) {
                    PgpKey existingKey = getKey(keyImportRequest.getName());
                    if (existingKey != null) {
                        //if public/private match: skip
                        if (keyImportRequest.isKeyPair() == (existingKey instanceof SecretKey)) {
                            keyImportRequest.setSkipped(true);
                        } else { //private/public mismatch
                            keyImportRequest.setConflict(true);
                        }
                    }
                }
            } catch (DuplicateKeyException e) {
                keyImportRequest.setRejected(true);
            }
        }
        return returnKeyList;
    }

    /**
     * Update a key from OpenPGP Version 3 to Version 4.
     *
     * @param key The key to be converted to the V4 key format.
     * @return Always true.
     */
    private boolean updateKeyToV4(PgpKey key) {
        // The version is converted first. For a secret key the converting flag is cleared only if
        // the folder removal succeeds, and a failure is logged without being thrown.
        key.setConverting(true);
        key.setVersion(KeyVersionConverter.convert(key.getVersion()));
        if (key instanceof SecretKey) {
            SecretKey secretKey = (SecretKey) key;
            try {
                keyFileSystem.closeKey(secretKey);
                key.setConverting(false);
            } catch (ServerException ex) {
                Logger.warn("Error updating key (" +
                        secretKey.toString() + ") to V4.0", ex);
            }
        }
        key.setComplete(true);
        return true;
    }

    /**
     * Validate a KeyList's contents. If any duplicate values are found,
     * throw an exception. if the boolean parameter is true,
     * check to make sure that all keys are of the same type
     *
     * @param keyList A List of KeyImportRequest objects.
     * @param mustBeSameType If true, verify that all keys are the same type
     * @return True if the keys checked for type are key pairs.
     */
    public boolean validateKeySet(List keyList, boolean mustBeSameType)
            throws ServerException {
        boolean firstTime = true;
        boolean keyPairs = false;
        List appKeyIdList = new ArrayList();
        List publicKeyIdList = new ArrayList();
        List privateKeyIdList = new ArrayList();
        Iterator iterator = keyList.iterator();
        while (iterator.hasNext()) {
            KeyImportRequest fileKey = (KeyImportRequest) iterator.next();
            // Only the first request sets the expected type. Every later request must match it.
            if (mustBeSameType) {//must be either all public or all private
                if (firstTime) {
                    firstTime = false;
                    keyPairs = fileKey.isKeyPair();
                } else {
                    if (fileKey.isKeyPair() != keyPairs) {
                        throw new ServerException("Attempt to import or recover " +
                                "public keys and key pairs simultaneously");
                    }
                }
            }
            // Names must be unique across the whole list regardless of type. Key IDs only need to
            // be unique within their own type. Example: a public key and a key pair may share an
            // ID, but two public keys with the same ID fail.
            if (appKeyIdList.contains(fileKey.getName())) {
                throw new DuplicateIdException("Duplicate Key Name: " + fileKey.getName());
            } else {
                if (fileKey.isKeyPair()) {
                    if (privateKeyIdList.contains(fileKey.getId())) {
                        throw new DuplicateKeyException("Duplicate Key Pair ID: " +
                                KeyIdFormatter.format(fileKey.getId()));
                    } else {
                        privateKeyIdList.add(fileKey.getId());
                    }
                } else {
                    if (publicKeyIdList.contains(fileKey.getId())) {
                        throw new DuplicateKeyException("Duplicate Public Key ID: " +
                                KeyIdFormatter.format(fileKey.getId()));
                    } else {
                        publicKeyIdList.add(fileKey.getId());
                    }
                }
            }
            appKeyIdList.add(fileKey.getName());
        }
        // This is false for an empty list, or when mustBeSameType is false, because keyPairs is
        // only set on the type check.
        return keyPairs;
    }

    /**
     * Generate an exception if a key ID
     * of a key already exists in the keyMap.
     *
     * @param pgpKeyId The PGP key long ID
     * @param isKeyPair The flag indicating whether this is a secret key (t)
     *                 or public key (f).
     * @throws DuplicateKeyException if there is a duplicate key ID
     */
    private void ensureNoDuplicateKeyId(long pgpKeyId, boolean isKeyPair)
            throws DuplicateKeyException {
        // The lock is held for the whole loop because iterating a synchronizedMap view needs the
        // map's own lock.
        synchronized (keyMap) {
            for (Iterator i = keyMap.values().iterator(); i.hasNext();) {
                PgpKey k = (PgpKey) i.next();
                // Public keys are compared only with public keys and secret keys only with secret
                // keys. Each existing key's subkeys are searched through findSubkey.
                if (k instanceof SecretKey == isKeyPair) {
                    //only compare public keys with public keys and private keys with private keys
                    if (k.findSubkey(pgpKeyId) != null) {
                        throw new DuplicateKeyException(
                                "Duplicate Key ID: " + Long.toString(pgpKeyId));
                    }
                }
            }
        }
    }

    /**
     * Generate an exception if the key ID of an import key already exists
     * in the list of keys.
     *
     * @param keyRequest To be imported or added to the recoverable key file.
     * @throws DuplicateKeyException If the key ID is a duplicate.
     */
    private void ensureNoDuplicateKeyIds(KeyImportRequest keyRequest)
            throws DuplicateKeyException {
        // The primary ID and every additional subkey ID are checked, so a clash on any one of them
        // rejects the request.
        ensureNoDuplicateKeyId(keyRequest.getId(), keyRequest.isKeyPair());
        Iterator iterator = keyRequest.getAdditionalIds().iterator();
        while (iterator.hasNext()) {
            //all additional subkey IDs must be checked for conflicting IDs
            Long nextId = (Long) iterator.next();
            ensureNoDuplicateKeyId(nextId.longValue(), keyRequest.isKeyPair());
        }
    }

    /**
     * Check to see if a passphrase is valid
     *
     * @param currentKey The secret key to be used for validating a passphrase.
     * @param passphrase    The key's passphrase
     * @return False if the passphrase is not valid, otherwise true.
     */
    private boolean checkPassphrase(SecretKey currentKey, char[] passphrase) {
        // Arrays.equals treats two null arrays as equal, so a key with no stored passphrase
        // accepts a null passphrase.
        if (!(Arrays.equals(currentKey.getPassphrase(), passphrase))) {
            return false;
        } else {
            return true;
        }
    }

}
