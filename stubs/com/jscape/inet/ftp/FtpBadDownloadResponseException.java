// Stands in for the jscape class com.jscape.inet.ftp.FtpBadDownloadResponseException: the server
// refused or did not complete a download (RETR) run through Apache commons-net.
package com.jscape.inet.ftp;

public class FtpBadDownloadResponseException extends FtpException {

    public FtpBadDownloadResponseException(String message) {
        super(message);
    }
}
