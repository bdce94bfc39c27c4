package diplomat.common;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A request about SSH keys: listing, creating, importing, exporting, deleting and recovering them.
 */
@Getter
@Setter
public class SshKeyRequest extends Request {
    /** Key alias. */
    private String keyId;
    private char[] passphrase;
    /** Passphrase of the key being overwritten. */
    private char[] comment;
    private boolean force;
    private String filePath;
    private boolean overwrite;
    private KeyType algorithm;
    private int keySize;
    /** Deleted keys (KeyImport) to recover. */
    private List list;
    /** Fingerprint of a deleted key. */
    private byte[] recoverableKey;

    public SshKeyRequest(int type) {
        super(type);
    }
}
