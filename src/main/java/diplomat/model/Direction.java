package diplomat.model;

import diplomat.common.EnumNames;

/** The direction of a transaction: files coming in from a partner or going out to one. */
public enum Direction {
    INBOUND,
    OUTBOUND;

    /** Parses the name that {@link #toString()} gives, ignoring case; null for an unknown name. */
    public static Direction fromString(String name) {
        return EnumNames.find(Direction.class, name);
    }
}
