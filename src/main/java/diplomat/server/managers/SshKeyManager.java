package diplomat.server.managers;

import com.jscape.inet.ssh.util.KeyPairAssembler;
import com.jscape.inet.ssh.util.keyreader.FormatException;

import diplomat.common.ActionType;
import diplomat.common.ClientConnection;
import diplomat.common.CertificateInfo;
import diplomat.common.FileSpecBase;
import diplomat.common.Fingerprints;
import diplomat.common.KeyFlag;
import diplomat.common.KeyImport;
import diplomat.common.KeyType;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.exceptions.DuplicateFingerprintException;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.common.exceptions.FileExistsException;
import diplomat.common.exceptions.InvalidPassphraseException;
import diplomat.common.exceptions.KeyLimitException;
import diplomat.server.Base64Encoder;
import diplomat.server.Codec;
import diplomat.server.IoUtil;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.log.Logger;
import diplomat.server.store.MailStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SshKeyManager
{
    // Singleton
    private static SshKeyManager instance = null;

    // DB access
    private TransactionStore keyDatabase;

    // Caches
    private Map keyCache = Collections.synchronizedMap(new Hashtable()); // <String, SshKey>
    private List recoverableKeys = Collections.synchronizedList(new ArrayList()); // deleted keys

    // SSH Key creation tasks (by alias)
    private Map creationTasks = Collections.synchronizedMap(new Hashtable()); // <String, KeyCreationTask>

    // Encryption
    private static MailStore securityProvider;

    // Dependencies
    private static CacheManager cacheManager;
    private static PartnerManager partnerMgr;
    private static TransactionManager transactionMgr;
    private static ActivityManager activityMgr;

    private SshKeyManager()
    {
        // Private constructor
    }

    public static SshKeyManager getInstance()
    {
        // Get the singleton instance
        if (instance == null)
        {
            instance = new SshKeyManager();
        }

        if ( securityProvider == null ) {
            securityProvider = IoUtil.getSecurityProvider();
        }

        return instance;
    }

    public void upgradeKeys( ClientConnection connection ) {
        keyDatabase = TransactionDatastore.getInstance().getDatastore();
        // Load the keystore
        List keys = keyDatabase.getSshKeys();

        boolean keysUpgraded = false;
        String msg = "SSH key updated to V3.5";

        for ( Iterator iter = keys.iterator(); iter.hasNext(); )
        {
            // Add each SshKey to the appropriate cache
            SshKey key = (SshKey)iter.next();
            // upgrade schema
            if ( key.needsUpgrade() ) {
                keysUpgraded = true;
                keyDatabase.updateKey(key);
                try {
                    activityMgr.logActivityWithMessage(key, connection, ActionType.UPDATE, msg);
                } catch (CertificateOperationException e) {
                    Logger.logError("Error updating User Activity DB after SSH key update", e);
                }
            }
            // compute the fingerprint for all keys
            this.computeFingerprint( key );

            if (key.isDeleted()) {

                // Track SSH key for deleted list
                recoverableKeys.add(key);
            } else {
                // Ensure there is capacity in the SSH keys table
                ensureCapacity();

                keyCache.put(key.getAlias(), key);
            }
        }
        if (keysUpgraded){
            Logger.logInfo("SSH keys DB updated to V3.5");
        }
        Logger.logInfo(Integer.toString(keyCache.size()) + " SSH keys Initialized");
    }

    public static void initDependencies() {
        cacheManager = CacheManager.getInstance();
        partnerMgr = PartnerManager.getInstance();
        transactionMgr = TransactionManager.getInstance();
        activityMgr = ActivityManager.getInstance();
    }

    public void createKey(String alias, KeyType algorithm,
                          int bitStrength, char[] passphrase, boolean replace, char[] overwritePassphrase,
                          ClientConnection connection ) throws ServerException {
        // Ensure the key name is unique
        SshKey keyToOverwrite = null;
        if( replace ) {
            keyToOverwrite = this.getKey( alias );
        }
        if( keyToOverwrite == null ) {
            // new key - perform a manual capacity check
            ensureCapacity();
            checkNameUnique(alias);
        }
        // else will replace existing key of same name

        // Perform async generation
        KeyCreationTask creationTask = new KeyCreationTask(this, keyToOverwrite,
                                                           alias, algorithm, bitStrength, passphrase,
                                                           connection);
        synchronized (creationTasks)
        {
            if (creationTasks.get(alias) != null)
            {
                throw new ServerException("There is an ongoing SSH key creation process for key " + alias);
            }
            creationTasks.put(alias, creationTask);
            creationTask.start();
        }
    }

    public void deleteKey( String alias, char[] validationPassphrase, boolean force,
                           ClientConnection connection ) {
        try {
            CertificateOperationException deletionError = null;
            SshKey key = (SshKey)keyCache.get(alias);
            if ( key == null ) {
                throw new ServerException("Key not found in server cache (get): " + alias);
            }

            // Validate passphrase
            if ( !force && key.hasPassphrase() )
            {
                if (!matchesPassphrase(key, validationPassphrase))
                {
                    throw new InvalidPassphraseException("Passphrase is invalid");
                }
            }

            // Remove any transaction associations
            try {
                transactionMgr.deleteTransactionsForSshKey(key, connection);
            } catch (CertificateOperationException e) {
                deletionError = e;
            }

            // Delete partners associated with the SSH key
            try {
                partnerMgr.deletePartnersUsingSshKey(key, connection);
            } catch (CertificateOperationException e) {
                deletionError = e;
            }

            // Remove the SSH key from non-recoverable keys
            keyDatabase.removeKey(key);
            keyCache.remove(key.getAlias());

            // Mark the key as deleted
            key.setDeleted(true);

            // Add the key to the deleted list
            // Make sure that any existing entry for the key is removed, prior to adding the entry.
            if (recoverableKeys.remove(key)) {
                try {
                    keyDatabase.removeKey(key);
                } catch (ServerException e) {
                    Logger.logError("Error deleting existing deleted key (" + key.getName() + ")", e);
                }
            }

            keyDatabase.addKey(key);
            recoverableKeys.add(key);

            // If no errors occurred, then log success. Otherwise rethrow the recorded error.
            try {
                activityMgr.logActivity(key, connection, ActionType.DELETE);
            } catch ( CertificateOperationException e ) {
                deletionError = e;
            }
            if ( deletionError != null )  {
                throw deletionError; // throws exception back to gui, indicating some sort of failure
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public SshKey importKey(String filePath, String alias, char[] passphrase, boolean replace,
                            char[] overwritePassphrase,
                            ClientConnection connection )
        throws CertificateOperationException, DuplicateIdException {
        // Verify SSH key alias uniqueness
        SshKey keyToOverwrite = null;
        if( replace ) {
            keyToOverwrite = this.getKey( alias );
        }
        if( keyToOverwrite == null ) { // create new key; check for dup id
            // Perform a capacity check
            ensureCapacity();
            checkNameUnique(alias);
        }
        // else will replace existing key
        String activityMsg = "";

        // Load the key from the specified file
        SshKey key = loadKeyFile(filePath, alias, passphrase);

        key.setModifiedBy(connection);
        key.setUpToDate(true);

        // compute the fingerprint for new keys
        this.computeFingerprint( key );

        if( keyToOverwrite != null ) {
            this.replaceKey( keyToOverwrite, key );
            activityMsg = "replaced existing key";
        } else {
            keyDatabase.addKey(key);
            keyCache.put(key.getAlias(), key);
        }
        try {
            activityMgr.logActivityWithMessage(key, connection, ActionType.IMPORT, activityMsg);
        }
        catch(CertificateOperationException e) {
            e.setKey(key);
            throw e;
        }

        return key;
    }

    public void mergeKeys(List keys, ClientConnection connection, boolean replace, StringBuffer mergeLog) {
        try {
            CertificateOperationException caughtEx = null;
            for ( Iterator iter = keys.iterator(); iter.hasNext();) {
                SshKey currentKey = (SshKey)iter.next();

                ActionType activityType = null;

                if (! currentKey.isDeleted()) {
                    SshKey existingKey = this.getKey(currentKey.getName());
                    if( existingKey != null ) {
                        if( replace ) {
                            keyDatabase.updateKey(currentKey);
                            keyCache.remove(existingKey.getAlias());
                            keyCache.put(currentKey.getAlias(), currentKey);
                            mergeLog.append("SSH key replaced: " + existingKey.getName() + "\n");
                            activityType = ActionType.UPDATE;
                        } else {
                            mergeLog.append("SSH key " + existingKey.getName() + " not overwritten" + "\n");
                        }
                    } else {
                        keyDatabase.addKey(currentKey);
                        keyCache.put(currentKey.getAlias(), currentKey);
                        mergeLog.append("SSH key added: " + currentKey.getName() + "\n");
                        activityType = ActionType.MERGE;
                    }
                }

                if (activityType != null) {
                    try {
                        activityMgr.logActivity(currentKey, connection, activityType);
                    } catch ( CertificateOperationException e ) {
                        caughtEx = e;
                    }
                }
            }
            if ( caughtEx != null )  {
                throw caughtEx; // throws exception back to gui, indicating some sort of failure
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ArrayList recoverKeys(List selectedKeys, ClientConnection connection) {
        try {
            CertificateOperationException caughtEx = null;
            ArrayList recoveredKeys = new ArrayList();
            ArrayList recoveredKeySummaries = new ArrayList();

            // Ensure that sufficient key capacity exists
            checkKeyLimit(selectedKeys.size());

            // Check for requested duplicates of fingerprints or aliases
            checkDuplicates(selectedKeys);

            String activityMsg;

            for ( Iterator iter = selectedKeys.iterator(); iter.hasNext() ; ) {
                KeyImport keyImport = (KeyImport) iter.next();
                // override new alias if alias supplied
                String newAlias = keyImport.getAlias();
                SshKey recoverKey = this.findRecoverableKey(keyImport.getFingerprint());
                if (recoverKey == null) {
                    continue;
                }
                recoverKey.setAlias(newAlias);

                // Check if it is to overwrite an existing key
                // Also verify that it is a valid recovery (not duplicate fingerprint)
                this.checkImportFingerprint(keyImport);

                boolean replace = false;
                SshKey keyToOverwrite = null;
                if (keyImport.getReplaceFlag() == KeyFlag.TRUE) {
                    replace = true;
                    // Just in case the key (other than fingerprint) was deleted,
                    // get the keyToOverwrite, if possible:
                    keyToOverwrite = this.getKey( newAlias );
                }

                if (! replace) {
                    // Disallow recovery for the key if it causes duplicate alias
                    this.checkNameUnique(newAlias);
                }

                if (recoverKey.hasPassphrase()) {
                    // validate passphrase
                    if (!Arrays.equals(recoverKey.getPassphrase(),keyImport.getPassphrase())) {
                        throw new ServerException("Passphrase is not valid for key with fingerprint " + Fingerprints.format(keyImport.getFingerprint()));
                    }
                }

                recoveredKeys.add(recoverKey);
            }

            for ( Iterator iter = recoveredKeys.iterator(); iter.hasNext(); ) {
                SshKey recoverKey = (SshKey) iter.next();
                String newAlias = recoverKey.getAlias();
                activityMsg = "";
                // Upgrade old key schema
                if (recoverKey.needsUpgrade()){
                    try {
                        activityMgr.logActivityWithMessage(recoverKey, connection, ActionType.UPDATE,
                                                              "SSH key updated to V3.5");
                    }catch (CertificateOperationException e) {
                        caughtEx = e;
                    }
                }
                SshKey keyToOverwrite = (SshKey)keyCache.remove(newAlias);
                keyDatabase.removeKey(recoverKey);
                recoverableKeys.remove(recoverKey);
                recoverKey.setDeleted(false);
                recoverKey.setModifiedBy(connection);

                if (keyToOverwrite != null) {
                    keyDatabase.updateKey(recoverKey);
                    activityMsg = "replaced existing key";
                } else {
                    keyDatabase.addKey(recoverKey);
                }
                keyCache.put(newAlias, recoverKey);
                recoveredKeySummaries.add(new CertificateInfo(recoverKey));

                try {
                    activityMgr.logActivityWithMessage(recoverKey, connection, ActionType.RECOVER, activityMsg);
                } catch (CertificateOperationException e) {
                    caughtEx = e;
                }

            }

            if (caughtEx != null) {
                caughtEx.setKeySummaries(recoveredKeySummaries);
                throw caughtEx; // even if one record had a recover error, data gui's should be updated
            }

            return recoveredKeySummaries;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void restoreKeys(List keyList, ClientConnection connection) {
        try {
            // Clear the SSH keys from the datastore and reset the caches
            keyDatabase.deleteAllSshKeys();
            recoverableKeys = Collections.synchronizedList(new ArrayList());
            keyCache = Collections.synchronizedMap(new Hashtable());

            CertificateOperationException caughtEx = null;
            String activityMsg;

            for ( Iterator iter = keyList.iterator(); iter.hasNext(); ) {
                // Retrieve a SshKey and place in cache
                SshKey key = (SshKey)iter.next();
                activityMsg = "";

                // Upgrade old key schema
                if (key.needsUpgrade()) {
                    try {
                        activityMgr.logActivityWithMessage(key, connection, ActionType.UPDATE,
                                                              "SSH key updated to V3.5");
                    }catch (CertificateOperationException e) {
                        caughtEx = e;
                    }
                }

                // compute the fingerprint for all keys
                this.computeFingerprint(key);

                if (key.isDeleted()) {
                    // Add directly to deleted key table
                    keyDatabase.addKey(key);
                    recoverableKeys.add(key);
                    activityMsg = "Key in recoverable keys list";
                } else {
                    // Ensure there is key capacity before adding the key
                    ensureCapacity();

                    keyDatabase.addKey(key); // add to db 1st; then if any exceptions thrown preventing inserting a key
                    // to cache, internal data structures will not be corrupted
                    keyCache.put(key.getAlias(), key);

                }
                try {
                    activityMgr.logActivityWithMessage(key, connection, ActionType.RESTORE, activityMsg);
                } catch (CertificateOperationException e) {
                    caughtEx = e;
                }
            }
            Logger.logInfo("SSH keys Restored");
            if (caughtEx != null) {
                throw caughtEx; // even if one record had a recover error, data gui's should be updated
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public SshKey finishKeyCreation(String alias)
    {
        try {
            // Test for creation completion
            synchronized (creationTasks)
            {
                KeyCreationTask creationTask = (KeyCreationTask)creationTasks.get(alias);
                if (creationTask == null)
                {
                    throw new ServerException("There is no SSH key creation process for key " + alias);
                }

                // Check if key creation has completed: a key replaced under the same alias stays
                // in the cache until its task has stored the new one
                SshKey key = (SshKey)keyCache.get(alias);
                if (key != null && !creationTask.isAlive() && creationTask.getError() == null)
                {
                    creationTasks.remove(alias);
                    return key;
                }

                // Throw error if one occurred
                ServerException ex = creationTask.getError();
                if (ex != null)
                {
                    creationTasks.remove(alias);
                    throw ex;
                }
            }

            // Key still not generated
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void decodeKeyPair(String encodedKeyPair, SshKey key) throws ServerException {
        try {
            byte[] keyData = Codec.decode(encodedKeyPair);
            ByteArrayInputStream bais = new ByteArrayInputStream(keyData);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object keyObj = ois.readObject();

            // Ensure the key object deserialized correctly
            if (keyObj instanceof KeyPair) {
                key.setKeyPair((KeyPair)keyObj);
            } else {
                throw new ServerException("Unexpected object found decoding SSH key: " + keyObj.getClass().getName());
            }
        } catch (ClassNotFoundException ex) {
            throw new ServerException("Error decoding SSH key", ex);
        } catch (IOException ex) {
            throw new ServerException("Error decoding SSH key", ex);
        }
    }

    public PrivateKey generatePrivateKey(String algorithm, EncodedKeySpec keySpec) throws ServerException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm, securityProvider.getName());
            return keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    public PublicKey generatePublicKey(String algorithm, EncodedKeySpec keySpec) throws ServerException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm, securityProvider.getName());
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        }
    }


    public boolean isPassphraseProtected(String alias) {
        SshKey key = (SshKey)keyCache.get(alias);
        return (key == null ? false : key.hasPassphrase());
    }

    public EncodedKeySpec getPrivateKeySpec(SshKey key) throws ServerException {
        KeyPair keyPair = key.getKeyPair();
        if (keyPair == null) {
            throw new ServerException("Key has no key pair");
        }
        return this.getKeySpec(keyPair.getPrivate(), privateKeySpecClass);
    }

    public EncodedKeySpec getPublicKeySpec(SshKey key) throws ServerException {
        KeyPair keyPair = key.getKeyPair();
        if (keyPair == null) {
            throw new ServerException("Key has no key pair");
        }
        return this.getKeySpec(keyPair.getPublic(), publicKeySpecClass);
    }

    public void exportKey(String alias, String filePath, boolean overwrite,
                          ClientConnection connection) throws ServerException {
        if (!overwrite) {
            // verify that overwrite isn't required because file exists
            File f = new File(filePath);
            if (f.exists()) {
                throw new FileExistsException(filePath);
            }
        }
        SshKey key = (SshKey)keyCache.get(alias);
        if (key == null) {
            throw new ServerException("Key not found in server cache: " + alias);
        }
        // Export key data to file
        this.exportToFile(key, filePath);
        activityMgr.logActivityWithMessage(key, connection, ActionType.EXPORT, "");
    }

    public SshKey getKey(String alias) {
        // Get the key
        return (SshKey)keyCache.get(alias);
    }

    public List getAllKeys() {
        return new ArrayList(keyCache.values());
    }

    public ArrayList getDeletedKeys() {

        ArrayList deletedKeys = KeyImport.fromKeys(new ArrayList(recoverableKeys));

        for (Iterator deletedKeysIt = deletedKeys.iterator(); deletedKeysIt.hasNext();) {
            KeyImport currKeyImport = (KeyImport) deletedKeysIt.next();

            synchronized(keyCache) {
                for (Iterator keyCacheIt = keyCache.values().iterator(); keyCacheIt.hasNext(); ) {
                    SshKey currSshKey = (SshKey) keyCacheIt.next();

                    if (Arrays.equals(currKeyImport.getFingerprint(), currSshKey.getFingerprint())) {
                        currKeyImport.setFingerprintInUse(true);
                    }
                    if (currKeyImport.getAlias().equals(currSshKey.getAlias())) {
                        currKeyImport.setAliasInUse(true);
                    }
                }
            }
        }
        return deletedKeys;
    }

    public int getKeyCount() {
        return keyCache.size();
    }

    public String getPrivateKeyAlgorithm(SshKey key) throws ServerException {
        KeyPair keyPair = key.getKeyPair();
        if (keyPair == null) {
            throw new ServerException("Key has no key pair");
        }
        return keyPair.getPrivate().getAlgorithm();
    }

    public String getPublicKeyAlgorithm(SshKey key) throws ServerException {
        KeyPair keyPair = key.getKeyPair();
        if (keyPair == null) {
            throw new ServerException("Key has no key pair");
        }
        return keyPair.getPublic().getAlgorithm();
    }

    public ArrayList getKeySummaries() {
        // Create a list of summaries
        ArrayList list = new ArrayList();
        synchronized(keyCache)
        {
            for(Iterator it = keyCache.values().iterator(); it.hasNext();)
            {
                SshKey key = (SshKey)it.next();
                list.add(new CertificateInfo(key));
            }
        }
        return list;
    }

    //--------------------------------------------------------------------------
    // Internal methods
    //--------------------------------------------------------------------------

    /**
     * Checks whether an SSH key with the given alias already exists.
     * <p>Method convention: Checks data and throws exception if necessary
     * @param alias alias of key searching for uniqueness
     * @throws DuplicateIdException when a key with the alias is already in the cache
     */
    public void checkNameUnique(String alias) throws DuplicateIdException {
        if (keyCache.get(alias) != null) {
            throw new DuplicateIdException("Duplicate ID: " + alias);
        }
    }

    /**
     * @param alias entry in cache table (SshKey hash map)
     * @param passphrase passphrase to compare
     * @return true if passphrase of the cached key matches the second argument
     * @throws ServerException if SSH key not found in server cache
     */
    public boolean checkPassphrase(String alias, char[] passphrase) throws ServerException {
        SshKey selectedKey = (SshKey)keyCache.get(alias);
        if (selectedKey == null) {
            throw new ServerException("Ssh key not found: " + alias);
        }
        return matchesPassphrase(selectedKey, passphrase);
    }

    /**
     * Checks the passphrase of a key in the recoverable keys list
     * @param fingerprint fingerprint of recoverable key to find in recoverableKeys list
     * @param passphrase to compare
     * @return true if passphrase of key nested in list matches the second argument;
     *         if not true then no key of this fingerprint is a candidate for recovery
     * @throws ServerException if no recoverable SSH key has the fingerprint
     */
    public boolean checkRecoverablePassphrase(byte[] fingerprint, char[] passphrase)
        throws ServerException {

        SshKey selectedKey = this.findRecoverableKey(fingerprint);
        if (selectedKey == null) {
            throw new ServerException("Recoverable ssh key not found: " + Fingerprints.format(fingerprint));
        }
        return matchesPassphrase(selectedKey, passphrase);
    }

    // Stores a newly created key, replacing replacedKey if given
    void createOrReplaceKey(SshKey key, ClientConnection connection, SshKey replacedKey) {
        key.setModifiedBy(connection);
        key.setUpToDate(true);

        String activityMsg = "";
        // compute the fingerprint for new keys
        this.computeFingerprint( key );

        if( replacedKey != null ) {
            this.replaceKey(replacedKey, key);
            activityMsg = "replaced existing key";
        }
        else {
            keyDatabase.addKey(key);
            keyCache.put(key.getAlias(), key);
        }

        try {
            activityMgr.logActivityWithMessage(key, connection, ActionType.CREATE, activityMsg);
        } catch ( CertificateOperationException e ) {
            Logger.logWarning("Error User Activity DB during SSH key creation");
        }
    }

    public void attachKey( FileSpecBase fileSpec ) {
        // Attach SSH key (null result allowed)
        if (fileSpec.getSshKeyName().equals("No Key Selected")) {
            return;
        }

        SshKey key = this.getKey(fileSpec.getSshKeyName());
        fileSpec.setSshKey(key);

    }

    public String findMissingKeyName( FileSpecBase fileSpec) {
        String keyName = fileSpec.getSshKeyName();

        // No key name when none selected
        if( keyName.equals( "No Key Selected" ) ) {
            return null;
        }

        SshKey key = this.getKey(keyName);

        if  ( key == null ) {
            return keyName;
        } else {
            return null;
        }
    }

    //--------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------

    private void ensureCapacity() {
        cacheManager.checkCapacity();
    }

    private void checkKeyLimit(int startKeys) throws KeyLimitException {
        cacheManager.checkKeyLimit(startKeys);
    }



    private void exportToFile(SshKey key, String filePath) throws ServerException {
        try {
            byte[] encodedData = Base64Encoder.encode(this.encodePublicKey(key));
            PrintWriter pw = new PrintWriter(new FileWriter(filePath));
            int offset = 0;
            int len = 72;

            pw.println("---- BEGIN SSH2 PUBLIC KEY ----");
            while (offset < encodedData.length) {
                // Determine number of bytes to write
                if (offset + len > encodedData.length) {
                    len = encodedData.length - offset;
                }

                pw.println(new String(encodedData, offset, len));
                offset += len;
            }
            pw.println("---- END SSH2 PUBLIC KEY ----");
            pw.close();
        } catch (IOException ex) {
            throw new ServerException("Error exporting SSH key", ex);
        }
    }


    /**
     * Accessed by checkRecoverablePassphrase and recoverKeys
     * @param fingerprint of SshKey to find in recoverableKeys list
     * @return null if fingerprint parameter not found in a saved fingerprint inside recoverableKeys
     */
    private SshKey findRecoverableKey(byte[] fingerprint) {
        synchronized(recoverableKeys) {
            for (Iterator deletedIter = recoverableKeys.iterator(); deletedIter.hasNext();) {
                SshKey keyCandidate = (SshKey) deletedIter.next();
                // fingerprint is the secondary ID for deleted keys
                if (Arrays.equals(keyCandidate.getFingerprint(), fingerprint)) {
                    return keyCandidate;
                }
            }
        }
        return null;
    }


    private byte[] encodeDsaPublicKey(DSAPublicKey key) throws IOException
    {
        ByteWriter writer = new ByteWriter();
        writer.writeString("ssh-dss");
        writer.writeBigInteger(key.getParams().getP());
        writer.writeBigInteger(key.getParams().getQ());
        writer.writeBigInteger(key.getParams().getG());
        writer.writeBigInteger(key.getY());
        return writer.toBytes();
    }

    private byte[] encodeRsaPublicKey(RSAPublicKey key) throws IOException
    {
        ByteWriter writer = new ByteWriter();
        writer.writeString("ssh-rsa");
        writer.writeBigInteger(key.getPublicExponent());
        writer.writeBigInteger(key.getModulus());
        return writer.toBytes();
    }

    private byte[] encodePublicKey(SshKey key) throws ServerException
    {
        KeyPair keyPair = key.getKeyPair();
        PublicKey publicKey = keyPair.getPublic();

        byte[] buffer = null;
        try
        {
            // Build the encoded key
            if (publicKey instanceof RSAPublicKey)
                buffer = this.encodeRsaPublicKey((RSAPublicKey)publicKey);
            else if (publicKey instanceof DSAPublicKey)
                buffer = this.encodeDsaPublicKey((DSAPublicKey)publicKey);
            else
                throw new ServerException("Unknown public key type for SSH key: " + publicKey.getClass().getName());
        }
        catch (IOException ex)
        {
            throw new ServerException("Error encountered generating SSH key data", ex);
        }
        return buffer;
    }

    private EncodedKeySpec getKeySpec(Key key, Class specClass) throws ServerException
    {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm(), securityProvider.getName());
            return (EncodedKeySpec)keyFactory.getKeySpec(key, specClass);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        }
        catch (NoSuchProviderException e)
        {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        }
        catch (InvalidKeySpecException e)
        {
            throw new ServerException(e.getClass().getName() + ": " + e.getMessage());
        }
    }


    private SshKey loadKeyFile(String keyFile, String keyAlias, char[] passphrase) {
        try {
            // Load the SSH key pair from the file
            try {
                KeyPairAssembler keyAssembler = new KeyPairAssembler();
                KeyPair keyPair = keyAssembler.restoreKeyPair(new FileInputStream(keyFile), new String(passphrase));

                // Determine key type
                KeyType keyType = KeyType.fromKeyPair(keyPair);
                if (keyType == null) {
                    throw new ServerException("SSH key type cannot be determined");
                }

                // Determine bit strength
                int bitStrength = -1;
                if (keyType == KeyType.DSS) {
                    bitStrength = ((DSAKey)keyPair.getPublic()).getParams().getP().bitLength();
                } else if (keyType == KeyType.RSA) {
                    bitStrength = ((RSAKey)keyPair.getPublic()).getModulus().bitLength();
                }
                if (bitStrength == -1) {
                    throw new ServerException("SSH bit strength cannot be determined");
                }

                SshKey newKey = new SshKey();
                newKey.setAlias(keyAlias);
                newKey.setKeyPair(keyPair);
                newKey.setPassphrase(passphrase);
                newKey.setKeyType(keyType);
                newKey.setBitStrength(bitStrength);

                return newKey;
            } catch (FormatException e) {
                Exception wrapEx = new Exception(e.getClass().getName() + ": " + e.getMessage());
                wrapEx.setStackTrace(e.getStackTrace());
                throw new ServerException("Error importing SSH key: " + keyFile, wrapEx);
            } catch (IOException e) {
                throw new ServerException("Error importing SSH key: " + keyFile, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void replaceKey( SshKey oldKey, SshKey newKey ) {

        keyDatabase.updateKey( newKey );
        // Remove old key from cache, then add the new one
        keyCache.remove(oldKey.getAlias());
        keyCache.put(newKey.getAlias(), newKey);
    }

    // Computes the MD5 fingerprint of the encoded public key
    private void computeFingerprint( SshKey key ) {
        try {
            try {
                MessageDigest fingerprintDigest = MessageDigest.getInstance("MD5");
                fingerprintDigest.update(this.encodePublicKey(key));
                byte[] byteArray = fingerprintDigest.digest();
                key.setFingerprint(byteArray);
            } catch (Exception e) {
                throw new ServerException("Error generating SSH key fingerprint", e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void checkDuplicates( List elementList )
        throws DuplicateFingerprintException, DuplicateIdException {
        List checkedList = new ArrayList();
        for (Iterator iter = elementList.iterator(); iter.hasNext();) {
            KeyImport potentialElement = (KeyImport) iter.next();
            for (Iterator checkedIter = checkedList.iterator(); checkedIter.hasNext();) {
                KeyImport checkedElement = (KeyImport) checkedIter.next();
                if (potentialElement.getAlias().equals(checkedElement.getAlias())) {
                    throw new DuplicateIdException("Duplicate Key Name: " + potentialElement.getAlias());
                }
                if (Arrays.equals(potentialElement.getFingerprint(), checkedElement.getFingerprint())) {
                    throw new DuplicateFingerprintException("Duplicate Fingerprint: " + Fingerprints.format(potentialElement.getFingerprint()));
                }
            }
            checkedList.add(potentialElement);
        }

    }

    /**
     * Sourced by checkImportFingerprint to check that no cached key has the fingerprint
     * @param fp fingerprint of key to check
     * @throws DuplicateFingerprintException found
     */
    private void checkFingerprintUnique(byte[] fp) throws DuplicateFingerprintException {
        synchronized(keyCache) {
            for (Iterator iter = keyCache.values().iterator(); iter.hasNext();) {
                SshKey checkedKey = (SshKey) iter.next();
                if (Arrays.equals(checkedKey.getFingerprint(), fp)) {
                    throw new DuplicateFingerprintException("Duplicate Fingerprint: " + Fingerprints.format(fp));
                }
            }
        }
    }

    /**
     * Sourced by recoverKeys to compare fingerprints of keys to import with those already stored in repository
     * @param keyImport secondary ID for recovered key
     * @throws DuplicateFingerprintException when fingerprint already
     * found in non-recoverable keys table
     */
    private void checkImportFingerprint(KeyImport keyImport)
        throws DuplicateFingerprintException {

        // check for duplicate fingerprints
        this.checkFingerprintUnique(keyImport.getFingerprint());
    }

    private boolean matchesPassphrase( SshKey key, char[] passphrase )
    {
        return Arrays.equals( key.getPassphrase(), passphrase );
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // EO private methods

    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    // Private keys use PKCS #8
    private static final Class privateKeySpecClass = PKCS8EncodedKeySpec.class;

    // Public keys use X.509
    private static final Class publicKeySpecClass = X509EncodedKeySpec.class;
    // EO constants

}
