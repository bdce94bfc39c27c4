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
        return EnumNames.find(FileFormat.class, name);
    }
}
