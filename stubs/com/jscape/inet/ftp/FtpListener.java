// Stands in for the listener type that the jscape class com.jscape.inet.ftp.Ftp accepts. The Ftp
// stand-in feeds it from Apache commons-net's command/reply events and copy-stream progress.
package com.jscape.inet.ftp;

public interface FtpListener {

    /** A command line sent to the server (a PASS argument is masked). */
    void commandSent(String command);

    /** A reply received from the server. */
    void replyReceived(String reply);

    /** Bytes moved so far while uploading or downloading the named remote file. */
    void progress(String remoteFile, long bytes);
}
