package diplomat.common;

/**
 * The action recorded in a user-activity entry.
 */
public enum ActionType {
    ADD_SUBKEY,
    CREATE,
    DELETE,
    EXPORT,
    IMPORT,
    MERGE,
    RECOVER,
    RELEASE,
    RESTORE,
    SUSPEND,
    UPDATE;

    /**
     * The constant of the given name, as toString gives it (case ignored); null for null.
     */
    public static ActionType fromString(String value) {
        return EnumNames.parse(ActionType.class, value);
    }
}
