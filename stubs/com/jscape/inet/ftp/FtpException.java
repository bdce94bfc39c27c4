// Stands in for the jscape class com.jscape.inet.ftp.FtpException: the checked error of the
// Ftp and Ftps stand-ins, which hand the work to Apache commons-net.
package com.jscape.inet.ftp;

public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
