package diplomat.model;

/**
 * How a page (alert) is delivered: not at all, by e-mail or as a file.
 */
public enum DeliveryType {
    NO_PAGING,
    EMAIL,
    FILE;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static DeliveryType fromString(String name) {
        if (name != null) {
            for (DeliveryType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
