package diplomat.model;

import diplomat.common.EnumNames;

/**
 * The transport a partner or connection uses to reach its files.
 */
public enum ConnectionType {
    FTP,
    FTPS,
    SFTP,
    HTTP,
    HTTPS,
    EMAIL,
    FILE_SYSTEM,
    CLOUD;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static ConnectionType fromString(String name) {
        return EnumNames.find(ConnectionType.class, name);
    }

    /**
     * True for the FTP family, SFTP included.
     */
    public boolean isFtp() {
        return this == FTP || this == FTPS || this == SFTP;
    }

    /**
     * True for a local folder and the FTP family: the endpoints whose settings are a FileSpecBase.
     */
    public boolean isFileBased() {
        return this == FILE_SYSTEM || isFtp();
    }

    public boolean isSftp() {
        return this == SFTP;
    }

    public boolean isHttp() {
        return this == HTTP || this == HTTPS;
    }

    public boolean isCloud() {
        return this == CLOUD;
    }

    public boolean isEmail() {
        return this == EMAIL;
    }

    public boolean isFileSystem() {
        return this == FILE_SYSTEM;
    }

    /**
     * True for the directory-style remote stores reached by URL (HTTP, HTTPS and cloud).
     */
    public boolean isRemoteDirectory() {
        return isHttp() || this == CLOUD;
    }

    /**
     * True when received files carry a sender address and subject (e-mail).
     */
    public boolean hasSenderInfo() {
        return this == EMAIL;
    }

    /**
     * True when active mode opens separate data connections (FTP and FTPS, not SFTP).
     */
    public boolean usesDataPorts() {
        return this == FTP || this == FTPS;
    }
}
