package diplomat.common;

/**
 * Whether a partner is this server's own side (internal) or a trading partner (external).
 */
public enum PartnerType {
    INTERNAL,
    EXTERNAL;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static PartnerType fromString(String name) {
        return EnumNames.find(PartnerType.class, name);
    }

    /**
     * True for the internal partner, whose host, port and user are the server's own settings.
     */
    public boolean isServer() {
        return this == INTERNAL;
    }

    /**
     * No transport reaches a database (a cloud target is recorded by its location), so no partner
     * is one. Where a partner's files are is told by its transport's kind, not by its type.
     */
    public boolean isDatabase() {
        return false;
    }
}
