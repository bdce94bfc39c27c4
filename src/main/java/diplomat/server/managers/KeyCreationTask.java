package diplomat.server.managers;

import diplomat.common.ClientConnection;
import diplomat.common.KeyType;
import diplomat.common.ServerException;
import diplomat.common.SshKey;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Generates an SSH key pair on its own thread and hands it to SshKeyManager.createOrReplaceKey.
 * The key appears in the manager's cache when done; a failure is kept for polling through getError.
 */
class KeyCreationTask extends Thread {

    // THREAD INPUT
    private SshKeyManager manager;

    private SshKey keyToOverwrite;

    private String alias;

    private KeyType keyType;

    private int bitStrength;

    private char[] passphrase;

    private ClientConnection connection;

    // OUTPUT

    // Read by the polling thread, so written through a volatile field
    private volatile ServerException error;

    public KeyCreationTask(SshKeyManager manager, SshKey keyToOverwrite, String alias,
            KeyType keyType, int bitStrength, char[] passphrase, ClientConnection connection) {
        this.manager = manager;
        this.keyToOverwrite = keyToOverwrite;
        this.alias = alias;
        this.keyType = keyType;
        this.bitStrength = bitStrength;
        this.passphrase = passphrase;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            // Generate the key pair with the JDK: RSA, or DSA for DSS keys
            String algorithm;
            if (keyType == KeyType.RSA) {
                algorithm = "RSA";
            } else if (keyType == KeyType.DSS) {
                algorithm = "DSA";
            } else {
                throw new ServerException("Unsupported SSH key type: " + keyType);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(bitStrength);
            KeyPair keyPair = generator.generateKeyPair();

            SshKey newKey = new SshKey();
            newKey.setAlias(alias);
            newKey.setKeyPair(keyPair);
            newKey.setPassphrase(passphrase);
            newKey.setKeyType(keyType);
            newKey.setBitStrength(bitStrength);

            // Stores the key and puts it in the cache, where finishKeyCreation finds it
            manager.createOrReplaceKey(newKey, connection, keyToOverwrite);
        } catch (ServerException e) {
            error = e;
        } catch (NoSuchAlgorithmException e) {
            error = new ServerException("Error generating SSH key " + alias, e);
        } catch (InvalidParameterException e) {
            error = new ServerException("Invalid SSH key size " + bitStrength + " for key " + alias, e);
        } catch (RuntimeException e) {
            // Any other failure is reported too, so the poll does not wait forever
            error = new ServerException("Error creating SSH key " + alias, e);
        }
    }

    ServerException getError() {
        return error;
    }
}
