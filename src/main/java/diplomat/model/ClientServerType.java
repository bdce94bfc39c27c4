package diplomat.model;

/**
 * The external command-line PGP product a client-server job runs for its encryption.
 */
public enum ClientServerType {
    PGP_COMMAND_LINE("PGP Command Line", true),
    GNUPG("GnuPG", false);

    private final String name;
    private final boolean discardPaths;

    ClientServerType(String name, boolean discardPaths) {
        this.name = name;
        this.discardPaths = discardPaths;
    }

    /**
     * The product's display name; this is what the audit trail stores.
     */
    public String getName() {
        return name;
    }

    /**
     * True when the product can drop directory paths from the files it packs into an archive.
     */
    public boolean supportsDiscardPaths() {
        return discardPaths;
    }

    /**
     * Parses a display name (getName) or a constant name (toString), ignoring case; null for an
     * unknown or null name.
     */
    public static ClientServerType fromString(String name) {
        if (name != null) {
            String text = name.trim();
            for (ClientServerType type : values()) {
                if (type.name.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
        }
        return null;
    }
}
