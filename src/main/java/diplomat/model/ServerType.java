package diplomat.model;

import diplomat.common.EnumNames;

/**
 * The operating system of a remote FTP server, which decides whether paths may name directories.
 */
public enum ServerType {
    UNIX(true),
    WINDOWS(true),
    MVS(false);

    private final boolean directories;

    ServerType(boolean directories) {
        this.directories = directories;
    }

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static ServerType fromString(String name) {
        return EnumNames.find(ServerType.class, name);
    }

    /**
     * False for servers with a flat dataset namespace, where a file name may not include a
     * directory.
     */
    public boolean supportsDirectories() {
        return directories;
    }
}
