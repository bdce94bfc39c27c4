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
 * The interface defining the operations a mail store provides.
 */
public interface OpenPgpStore {

    /**
     * Disconnects from the mail server.
     */
    void closeAllKeys();

    /**
     * Messages are identified by SecretKey values and folders by PgpKey values, so callers must
     * not mix the two. Flags are passed as a char array.
     */
    SecretKey createKeyPair(SecretKey oldid, String server, KeyCreationParams account, int number, String uid, char[] flags, long time);

    /**
     * Flags use the same char array form as in createKeyPair. Size is a long, so counts above the
     * int range fit.
     */
    void addSubkey(SecretKey id, int number, char[] flags, Date received, long size);

    /**
     * Deletes a folder.
     * @param folder The folder to delete
     */
    void closeKey(PgpKey folder);

    /**
     * Renames a folder
     * @param folder The folder to be renamed.
     * @param newName The new name of the folder.
     * @throws ServerException The folder could not be renamed.
     */
    void exportPublicKey(PgpKey folder, boolean flag, String newName) throws ServerException;

    /**
     * Exports a folder to a stream.
     * @param folder The folder to be exported
     * @param stream The stream the folder will be output to
     */
    void writePublicKey(PgpKey folder, boolean text, OutputStream stream);

    /**
     * Flags a message.
     * @param id The id of the message to be flagged
     * @param flagged Whether to turn flagging on or off
     */
    void exportSecretKey(SecretKey id, boolean flagged, String text);

    /**
     * @return  The root folder of the mail store.
     */
    Folder getRootFolder();

    /**
     * @return The quota of the mail store
     */
    Quota getQuota();

    /**
     * @return The name of the mail store.
     */
    String getName();

    /**
     * Gets a folder by its identifier.
     * @param which The folder's identifier
     * @return                The folder matching the identifier
     * @throws ServerException
     */
    PgpKey findKey(long which) throws ServerException;

    /**
     * Returns the folder with the matching identifier.
     */
    PgpKey findKeyByFingerprint(byte[] fid);

    /**
     * Configures the store using a set of properties
     * @param properties  The properties to configure the store with
     */
    void readPublicKeys(String storeName, Map properties);

    /**
     * Initializes the mail store with a set of properties.
     * @param props The properties to assign to the store
     */
    void readKeyPairs(String name, Map props);

    /**
     * Flushes any changes.
     */
    void flush();

    /**
     * Opens a folder.
     */
    void openKey(PgpKey folder);

    /**
     * Returns the folders under a certain path.
     */
    ArrayList listKeyFile(String path);

    /**
     * Updates a batch of messages.
     * @param messages The messages to update
     */
    void openKeys(List messages);

    /**
     * Callers must handle both a false return and a thrown IOException.
     */
    boolean decryptFile(File file) throws IOException;

    /**
     * Unlike decryptFile, this declares no checked exception and uses the caller's Transaction.
     */
    void processFile(File file, Transaction transaction);

    /**
     * Declares ServerException, so every caller must catch or rethrow it.
     */
    void removeSecretKeys(SecretKey message) throws ServerException;

    /**
     * Properties is a raw List, as in openKeys, so element types are not checked at compile time.
     */
    void writeKeyFile(String path, List properties);
}
