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
     * A partner type does not say how the endpoint is reached (that is the partner's transport
     * method), so the endpoint-kind tests below answer false for both types.
     */
    public boolean isFileBased() {
        return false;
    }

    public boolean isLocal() {
        return false;
    }

    public boolean isFtp() {
        return false;
    }

    public boolean isUrl() {
        return false;
    }

    public boolean isDatabase() {
        return false;
    }
}
