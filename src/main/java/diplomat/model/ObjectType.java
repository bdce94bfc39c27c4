package diplomat.model;

import diplomat.common.EnumNames;

/**
 * The kind of object a user-activity entry is about.
 */
public enum ObjectType {
    KEY,
    PARTNER,
    TRANSACTION,
    SSH_KEY,
    SSL_CERTIFICATE,
    USER,
    JOB_SUSPENSION;

    /**
     * The constant of the given name, as toString gives it (case ignored); null for null.
     */
    public static ObjectType fromString(String value) {
        return EnumNames.parse(ObjectType.class, value);
    }
}
