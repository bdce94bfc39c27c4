package diplomat.server.ftp;

/**
 * The server answered a listing with 450 or 550, which some servers send for an empty directory.
 */
public class FtpEmptyListException extends FileTransferException {

    public FtpEmptyListException() {
        super("Empty directory listing");
    }
}
