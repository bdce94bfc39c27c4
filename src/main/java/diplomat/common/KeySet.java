package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/**
 * A partner's OpenPGP keys: the public key files are encrypted to (receiver) and the key pair
 * they are signed with (sender), each named by its Diplomat key id ("No Key Selected" for none)
 * and resolved to the key itself when the partner is indexed.
 */
public class KeySet implements java.io.Serializable {

    private static final String NO_KEY = "No Key Selected";

    @Getter
    @Setter
    private String publicKeyId = NO_KEY;
    @Getter
    @Setter
    private String secretKeyId = NO_KEY;
    @Setter
    private PgpKey publicKey;
    @Setter
    private PgpKey secretKey;

    /** The key files are encrypted to. */
    public PgpKey getReceiverKey() {
        return publicKey;
    }

    /** The key files are signed with. */
    public PgpKey getSenderKey() {
        return secretKey;
    }

    public String getEncryptionKeyId() {
        return publicKeyId;
    }

    public String getSigningKeyId() {
        return secretKeyId;
    }

    public String getEncryptionKeyName() {
        return publicKeyId;
    }

    public String getSignatureKeyName() {
        return secretKeyId;
    }
}
