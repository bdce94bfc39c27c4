// Stands in for the jscape class com.jscape.inet.sftp.SftpException: the checked error of the
// Sftp stand-in, which hands the work to Apache MINA SSHD.
package com.jscape.inet.sftp;

public class SftpException extends Exception {

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }
}
