package diplomat.server.managers;

import diplomat.common.ClientConnection;
import diplomat.common.KeyCreationParams;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.server.IoUtil;
import diplomat.server.store.MailStore;

import java.util.Date;

/**
 * Runs a key operation on its own thread and keeps the outcome for polling through getResult and
 * getError. Which fields are used depends on the constructor chosen.
 */
class KeyCreationThread extends Thread {

    // THREAD INPUT
    private OpenPgpKeyManager callback;

    private SecretKey secretKey;

    private char[] keyChars;

    private String userInfo;

    private KeyCreationParams pgpSettings;

    private int keyLength;

    private String expDate;

    private char[] password;

    private long expiration;

    private ClientConnection cconn;

    // OUTPUT

    private ServerException error;

    private SecretKey result;

    // true for master key creation, false for subkey creation
    private boolean filtered;

    public KeyCreationThread(OpenPgpKeyManager callback, SecretKey secretKey, char[] keyChars,
            String userInfo, KeyCreationParams pgpSettings, int keyLength, String expDate,
            char[] password, long expiration, ClientConnection cconn) {
        this.filtered = true;
        this.callback = callback;
        this.secretKey = secretKey;
        this.keyChars = keyChars;
        this.userInfo = userInfo;
        this.pgpSettings = pgpSettings;
        this.keyLength = keyLength;
        this.expDate = expDate;
        this.password = password;
        this.expiration = expiration;
        this.cconn = cconn;
    }

    /**
     * Leaves keyChars, userInfo, pgpSettings and expDate null; only the first constructor's path
     * reads them.
     */
    public KeyCreationThread(OpenPgpKeyManager callback, SecretKey secretKey, int keyLength,
            char[] password, Date origCreate, long expire, ClientConnection cconn) {
        this.filtered = false;
        this.callback = callback;
        this.secretKey = secretKey;
        this.keyLength = keyLength;
        this.password = password;
        this.date = origCreate;
        this.expiration = expire;
        this.cconn = cconn;
    }

    private Date date;

    @Override
    public void run() {

        // now do a specific operation
        MailStore bs = IoUtil.getMailStore();

        // Initialize outputs
        result = null;
        error = null;
        try {
            if (filtered) {
                result = bs.createKeyPair(this.secretKey, this.userInfo, this.pgpSettings,
                        this.keyLength, this.expDate, password, this.expiration);
                // The callback runs on this worker thread. A ServerException it throws is also
                // stored in error, even though result is already set.
                callback.finishMasterKeyCreation(result, this.cconn, this.secretKey, this.keyChars);
            } else {
                bs.addSubkey(this.secretKey, this.keyLength, this.password, this.date, this.expiration);
                result = this.secretKey;
                callback.finishSubkeyCreation(result, this.cconn);
            }
        } catch (ServerException e) {
            error = e;
        }
    }

    ServerException getError() {
        return error;
    }

    SecretKey getResult() {
        return result;
    }
}
