/*
 * Runs one OpenPGP key job on its own thread: either a new key pair from the mail store's
 * createKeyPair, or a subkey added to an existing secret key via addSubkey. The constructor used
 * decides which path runs. When the store call returns, the key is passed to the matching finish
 * method on the OpenPgpKeyManager callback. A ServerException from either step is kept for
 * getError.
 */
package diplomat.server.managers;

import diplomat.common.ClientConnection;
import diplomat.common.KeyCreationParams;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.server.IoUtil;
import diplomat.server.store.MailStore;

import java.util.Date;

class KeyCreationThread extends Thread {

    // THREAD INPUT
    private OpenPgpKeyManager callback;

    private SecretKey secretKey;

    private char[] ownersPassphrase;

    private String keyId;

    private KeyCreationParams creationParams;

    private int keyLength;

    private String ownerName;

    private char[] passphrase;

    private long expiration;

    private ClientConnection cconn;

    // OUTPUT

    private ServerException error;

    private SecretKey result;

    // true for master key creation, false for subkey creation
    private boolean masterKeyCreation;

    /**
     * Selects the key-pair path. expirationDate stays null, but only the subkey path reads it.
     */
    public KeyCreationThread(OpenPgpKeyManager callback, SecretKey secretKey, char[] ownersPassphrase,
            String keyId, KeyCreationParams creationParams, int keyLength, String ownerName,
            char[] passphrase, long expiration, ClientConnection cconn) {
        this.masterKeyCreation = true;
        this.callback = callback;
        this.secretKey = secretKey;
        this.ownersPassphrase = ownersPassphrase;
        this.keyId = keyId;
        this.creationParams = creationParams;
        this.keyLength = keyLength;
        this.ownerName = ownerName;
        this.passphrase = passphrase;
        this.expiration = expiration;
        this.cconn = cconn;
    }

    /**
     * Leaves ownersPassphrase, keyId, creationParams and ownerName null; only the first
     * constructor's path reads them.
     */
    public KeyCreationThread(OpenPgpKeyManager callback, SecretKey secretKey, int keyLength,
            char[] passphrase, Date expirationDate, long expiration, ClientConnection cconn) {
        this.masterKeyCreation = false;
        this.callback = callback;
        this.secretKey = secretKey;
        this.keyLength = keyLength;
        this.passphrase = passphrase;
        this.expirationDate = expirationDate;
        this.expiration = expiration;
        this.cconn = cconn;
    }

    /**
     * Read only by the subkey path, which passes it to addSubkey along with expiration.
     */
    private Date expirationDate;

    @Override
    public void run() {

        // now do a specific operation
        MailStore keyStore = IoUtil.getMailStore();

        // Initialize outputs
        result = null;
        // Both outputs are reset at the start of run, so they reflect only this run.
        error = null;
        try {
            if (masterKeyCreation) {
                result = keyStore.createKeyPair(this.secretKey, this.keyId, this.creationParams,
                        this.keyLength, this.ownerName, passphrase, this.expiration);
                callback.finishMasterKeyCreation(result, this.cconn, this.secretKey, this.ownersPassphrase);
            } else {
                keyStore.addSubkey(this.secretKey, this.keyLength, this.passphrase, this.expirationDate, this.expiration);
                // addSubkey returns no key, so the input secretKey, now holding the subkey, is
                // reported as the result.
                result = this.secretKey;
                callback.finishSubkeyCreation(result, this.cconn);
            }
        } catch (ServerException e) {
            // If the callback's finish method throws, result is already set, so getResult and
            // getError can both be non-null.
            error = e;
        }
    }

    /**
     * Null unless the store call or the callback threw a ServerException.
     */
    ServerException getError() {
        return error;
    }

    SecretKey getResult() {
        return result;
    }
}
