package diplomat.common;

/** A flag set by the client on an import or recover row; TRUE means the row may replace an existing key. */
public enum KeyFlag {
    TRUE
}
