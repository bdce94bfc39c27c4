package diplomat.common;

/**
 * The kind of encryption a job applies: OpenPGP keys, a conventional (symmetric) passphrase,
 * a PGP archive or a self-decrypting archive.
 */
public enum EncryptionType {
    OPENPGP,
    CONVENTIONAL,
    PGP_ARCHIVE,
    SDA;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static EncryptionType fromString(String name) {
        return EnumNames.find(EncryptionType.class, name);
    }
}
