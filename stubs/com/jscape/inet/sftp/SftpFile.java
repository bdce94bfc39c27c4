// Stands in for the jscape class com.jscape.inet.sftp.SftpFile: one entry of a directory listing,
// built from an Apache MINA SSHD SftpClient.DirEntry.
package com.jscape.inet.sftp;

public class SftpFile {
    private final String filename;
    private final String path;
    private final boolean exists;
    private final boolean directory;

    SftpFile(String filename, String path, boolean exists, boolean directory) {
        this.filename = filename;
        this.path = path;
        this.exists = exists;
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    /** The full remote path of the entry. */
    public String getPath() {
        return path;
    }

    /** False only for a symbolic link whose target cannot be read. */
    public boolean exists() {
        return exists;
    }

    /** For a symbolic link, whether its target is a directory. */
    public boolean isDirectory() {
        return directory;
    }
}
