// Stands in for the jscape class com.jscape.inet.ftp.FtpBadUploadResponseException: the server
// refused or did not complete an upload (STOR) run through Apache commons-net.
package com.jscape.inet.ftp;

public class FtpBadUploadResponseException extends FtpException {

    public FtpBadUploadResponseException(String message) {
        super(message);
    }
}
