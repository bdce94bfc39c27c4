package diplomat.common;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;
import java.util.List;

/**
 * A request about OpenPGP keys: listing, creating, exporting, deleting, importing and recovering them.
 */
@Getter
@Setter
public class KeyRequest extends Request {
    private String keyId;
    private char[] passphrase;
    private char[] passphraseConfirmation;
    private boolean force;
    private boolean armored;
    private String filePath;
    private boolean overwrite;
    private boolean merge;
    /** The key a subkey is added to. */
    private SecretKey id;
    private int keySize;
    /** Expiration date of a new subkey. */
    private Date keyType;
    private long expiryTime;
    private KeyCreationParams algorithm;
    /** Owner name of a new key. */
    private String name;
    /** Handle of a deleted (recoverable) key. */
    private long keyHandle;
    /** The KeyImportRequest rows of an import or recovery, as previewed and edited by the client. */
    private List list;

    public KeyRequest(int type) {
        super(type);
    }
}
