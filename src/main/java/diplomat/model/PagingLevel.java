package diplomat.model;

import diplomat.common.EnumNames;

/**
 * The lowest job outcome that sends a page: warnings and worse, errors and worse, or only critical.
 */
public enum PagingLevel {
    LOG_WARNINGS,
    LOG_ERRORS,
    LOG_CRITICAL;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static PagingLevel fromString(String name) {
        return EnumNames.find(PagingLevel.class, name);
    }
}
