// Stands in for the jscape class com.jscape.inet.ftp.FtpFile: one entry of a directory listing,
// built from an Apache commons-net FTPFile.
package com.jscape.inet.ftp;

public class FtpFile {
    private final String filename;
    private final boolean directory;

    FtpFile(String filename, boolean directory) {
        this.filename = filename;
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isDirectory() {
        return directory;
    }
}
