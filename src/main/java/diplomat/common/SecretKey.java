package diplomat.common;

import lombok.Getter;

/** An OpenPGP key pair (secret key ring) held in the key store, with the passphrase that unlocks it. */
public class SecretKey extends PgpKey {

    @Getter
    private char[] passphrase;

    public SecretKey(SecretKey other) {
        super(other);
        this.passphrase = other.passphrase == null ? null : other.passphrase.clone();
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.KEY_PAIR;
    }
}
