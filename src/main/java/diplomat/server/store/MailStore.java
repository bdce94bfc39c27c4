package diplomat.server.store;

import diplomat.common.KeyCreationParams;
import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The operations of the server's OpenPGP key store and engine.
 */
public interface MailStore {

    /**
     * Closes every opened key.
     */
    void closeAllKeys();

    /**
     * Creates a key pair, which may replace an existing one. Key pairs are SecretKey values and
     * public keys PgpKey values, so callers must not mix the two. The passphrase is a char array.
     */
    SecretKey createKeyPair(SecretKey replaced, String newKeyId, KeyCreationParams params, int bits, String owner, char[] newPassphrase, long expiry);

    /**
     * Adds a subkey to a key pair. The passphrase has the same char array form as in
     * createKeyPair. The expiry is a long, so values above the int range fit.
     */
    void addSubkey(SecretKey keyPair, int bits, char[] keyPassphrase, Date expiryDate, long expiry);

    /**
     * Closes a key.
     * @param key The key to close
     */
    void closeKey(PgpKey key);

    /**
     * Exports a key's public key ring to a file.
     * @param key The key to export.
     * @param armor Whether to write ASCII armor.
     * @param path The path of the file to write.
     * @throws ServerException The key could not be exported.
     */
    void exportPublicKey(PgpKey key, boolean armor, String path) throws ServerException;

    /**
     * Exports a key's public key ring to a stream.
     * @param key The key to export
     * @param stream The stream the key is written to
     */
    void writePublicKey(PgpKey key, boolean armor, OutputStream stream);

    /**
     * Exports a key pair's secret key ring to a file.
     * @param keyPair The key pair to export
     * @param armor Whether to write ASCII armor
     */
    void exportSecretKey(SecretKey keyPair, boolean armor, String path);

    /**
     * @return  The root folder of the key store.
     */
    Folder getRootFolder();

    /**
     * @return The quota of the key store
     */
    Quota getQuota();

    /**
     * @return The name of the security provider.
     */
    String getName();

    /**
     * Gets an opened key by its OpenPGP key id.
     * @param keyId The OpenPGP key id
     * @return                The key with that id
     * @throws ServerException
     */
    PgpKey findKey(long keyId) throws ServerException;

    /**
     * Returns the opened key with the matching fingerprint.
     */
    PgpKey findKeyByFingerprint(byte[] fingerprint);

    /**
     * Reads the public keys of a key file into the import rows.
     * @param rows  The rows to import, by OpenPGP key id
     */
    void readPublicKeys(String path, Map rows);

    /**
     * Reads the key pairs of a key file into the import rows.
     * @param rows The rows to import, by OpenPGP key id
     */
    void readKeyPairs(String path, Map rows);

    /**
     * Flushes any changes.
     */
    void flush();

    /**
     * Opens a key.
     */
    void openKey(PgpKey key);

    /**
     * Returns the keys of a key file.
     */
    ArrayList listKeyFile(String path);

    /**
     * Opens a batch of keys.
     * @param keys The keys to open
     */
    void openKeys(List keys);

    /**
     * Decrypts and verifies a received file in place. Callers must handle both a false return and
     * a thrown IOException.
     */
    boolean decryptFile(File file) throws IOException;

    /**
     * Runs a job's OpenPGP step on a file in place. Unlike decryptFile, this declares no checked
     * exception and uses the caller's Transaction.
     */
    void processFile(File file, Transaction transaction);

    /**
     * Removes a key pair's secret keys. Declares ServerException, so every caller must catch or
     * rethrow it.
     */
    void removeSecretKeys(SecretKey keyPair) throws ServerException;

    /**
     * Writes keys to a key file. The keys are a raw List, as in openKeys, so element types are not
     * checked at compile time.
     */
    void writeKeyFile(String path, List keys);
}
