package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/** An OpenPGP key pair (secret key ring) held in the key store, with the passphrase that unlocks it. */
public class SecretKey extends PgpKey {

    @Getter
    @Setter
    private char[] passphrase = new char[0];

    /** An empty key-pair record, filled in by the reader of a stored key. */
    public SecretKey() {
    }

    public SecretKey(SecretKey other) {
        super(other);
        this.passphrase = other.passphrase == null ? null : other.passphrase.clone();
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.KEY_PAIR;
    }
}
