package diplomat.model;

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
        if (value == null) {
            return null;
        }
        for (ObjectType v : values()) {
            if (v.name().equalsIgnoreCase(value.trim())) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown ObjectType: " + value);
    }
}
