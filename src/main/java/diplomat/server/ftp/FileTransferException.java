package diplomat.server.ftp;

import java.io.IOException;

/**
 * A failure of an FTP, FTPS or SFTP command. It is an IOException, so the agents' IOException
 * handling sees it.
 */
public class FileTransferException extends IOException {

    public FileTransferException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    protected FileTransferException(String message) {
        super(message);
    }
}
