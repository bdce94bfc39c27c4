package diplomat.server.ftp;

/**
 * The server refused a connection or a directory; retrying does not help.
 */
public class FtpConnectException extends FileTransferException {

    public FtpConnectException(String message) {
        super(message);
    }
}
