package diplomat.common;

/** The external OpenPGP server a transaction uses for its PGP processing. */
public enum OpenPgpServerType {
    NONE
}
