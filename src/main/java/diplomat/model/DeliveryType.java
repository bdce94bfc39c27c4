package diplomat.model;

import diplomat.common.EnumNames;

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
        return EnumNames.find(DeliveryType.class, name);
    }
}
