package diplomat.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An OpenPGP public key held in the key store. Its id is the Diplomat key id (the name users give
 * it); the OpenPGP 64-bit key id is getIdLong(). A deleted key stays stored as recoverable.
 */
public class PgpKey extends CertificateInfo {

    /** The OpenPGP key id of the master key. */
    @Getter
    @Setter
    private long idLong;
    /** The subkeys, each a PgpKey (a SecretKey for a key pair). */
    @Getter
    private List<PgpKey> subkeys = new ArrayList<PgpKey>();
    /** The encoded key ring. */
    @Getter
    @Setter
    private byte[] keyData;
    /** The key-record version (see KeyVersionConverter). */
    @Getter
    @Setter
    private int version;
    @Getter
    @Setter
    private boolean deleted;
    @Getter
    private boolean disabled;
    @Getter
    @Setter
    private boolean useDfltSymAlgs;
    @Getter
    @Setter
    private boolean pgp56;
    /** Set once the key has been converted to the V4.0 format (or was created in it). */
    @Getter
    private boolean updatedToV40;
    /** True while a V3 to V4 conversion of the key files is in progress. */
    @Setter
    private boolean converting;

    /** An empty key record, filled in by the reader of a stored key. */
    public PgpKey() {
    }

    public PgpKey(PgpKey other) {
        super(other);
        this.idLong = other.idLong;
        this.subkeys = new ArrayList<PgpKey>(other.subkeys);
        this.keyData = other.keyData == null ? null : other.keyData.clone();
        this.version = other.version;
        this.deleted = other.deleted;
        this.disabled = other.disabled;
        this.useDfltSymAlgs = other.useDfltSymAlgs;
        this.pgp56 = other.pgp56;
        this.updatedToV40 = other.updatedToV40;
        this.converting = other.converting;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.PUBLIC_KEY;
    }

    /** The name of the key, which is its Diplomat key id. */
    public String getName() {
        return getId();
    }

    public void setName(String name) {
        setId(name);
    }

    /** The Diplomat key id, as transactions reference it. */
    public String getKeyId() {
        return getId();
    }

    public boolean isEnabled() {
        return !disabled;
    }

    /** A deleted key is kept as recoverable. */
    public boolean isRecoverable() {
        return deleted;
    }

    /** A deleted key is stored under a marked id, so a live key may reuse its id. */
    public boolean isPrivate() {
        return deleted;
    }

    /** Marks the key as complete in the V4.0 format. */
    public void setComplete(boolean complete) {
        this.updatedToV40 = complete;
    }

    /** Whether the version is still numbered in the pre-V4 scheme. */
    public boolean hasLegacyVersion() {
        return version < 4;
    }

    /** This key or the subkey whose OpenPGP key id is the given one, or null. */
    public PgpKey findSubkey(long keyId) {
        if (idLong == keyId) {
            return this;
        }
        for (Iterator<PgpKey> it = subkeys.iterator(); it.hasNext(); ) {
            PgpKey found = it.next().findSubkey(keyId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
