package diplomat.common;

/**
 * The unit of a polling schedule: every n minutes or hours, or daily or monthly runs.
 */
public enum PollingType {
    MINUTES,
    HOURS,
    DAYS,
    MONTHS;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static PollingType fromString(String name) {
        return EnumNames.find(PollingType.class, name);
    }
}
