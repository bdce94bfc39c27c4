// Stands in for the listener type that the jscape class com.jscape.inet.sftp.Sftp accepts. The
// Sftp stand-in calls it while copying data through Apache MINA SSHD's SFTP streams.
package com.jscape.inet.sftp;

public interface SftpListener {

    /** Bytes moved so far while uploading or downloading the named remote file. */
    void progress(String remoteFile, long bytes);
}
