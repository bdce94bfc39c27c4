package diplomat.common;

/**
 * The partner field a partner search matches on.
 */
public enum SearchField {
    ID,
    NAME,
    DESCRIPTION
}
