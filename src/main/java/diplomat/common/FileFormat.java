package diplomat.common;

/**
 * The FTP transfer mode of a file: ASCII text or binary.
 */
public enum FileFormat {
    ASCII,
    BINARY;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static FileFormat fromString(String name) {
        if (name != null) {
            for (FileFormat format : values()) {
                if (format.name().equalsIgnoreCase(name.trim())) {
                    return format;
                }
            }
        }
        return null;
    }
}
