package diplomat.common;

import java.security.KeyPair;
import java.security.PrivateKey;

import lombok.Getter;
import lombok.Setter;

/**
 * An SSH key pair held in the key store. Its id is its alias (the name users give it). A deleted
 * key stays stored as recoverable.
 */
public class SshKey extends CertificateInfo {

    @Getter
    @Setter
    private KeyPair keyPair;
    @Getter
    @Setter
    private KeyType keyType;
    @Getter
    @Setter
    private int bitStrength;
    /** MD5 fingerprint of the public key blob. */
    @Getter
    @Setter
    private byte[] fingerprint;
    @Getter
    @Setter
    private char[] passphrase = new char[0];
    @Getter
    @Setter
    private boolean deleted;
    /** Set once the key record is in the V3.5 schema. */
    @Getter
    private boolean updatedToV35;

    public SshKey() {
    }

    public SshKey(SshKey other) {
        super(other);
        this.keyPair = other.keyPair;
        this.keyType = other.keyType;
        this.bitStrength = other.bitStrength;
        this.fingerprint = other.fingerprint == null ? null : other.fingerprint.clone();
        this.passphrase = other.passphrase == null ? null : other.passphrase.clone();
        this.deleted = other.deleted;
        this.updatedToV35 = other.updatedToV35;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.SSH_KEY;
    }

    public String getAlias() {
        return getId();
    }

    public void setAlias(String alias) {
        setId(alias);
    }

    public String getName() {
        return getId();
    }

    /** The alias, as transactions reference the key. */
    public String getKeyId() {
        return getId();
    }

    public boolean hasPassphrase() {
        return passphrase != null && passphrase.length > 0;
    }

    public PrivateKey getPrivateKey() {
        return keyPair == null ? null : keyPair.getPrivate();
    }

    /** A deleted key is stored under a marked id, so a live key may reuse its alias. */
    public boolean isPrivate() {
        return deleted;
    }

    /**
     * Brings a key record read from an older store up to the V3.5 schema. Returns true when it
     * was older (the caller then saves it), false when it already was current.
     */
    public boolean needsUpgrade() {
        boolean upgraded = !updatedToV35;
        updatedToV35 = true;
        return upgraded;
    }

    public void setUpToDate(boolean upToDate) {
        this.updatedToV35 = upToDate;
    }
}
