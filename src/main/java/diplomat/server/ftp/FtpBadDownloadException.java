package diplomat.server.ftp;

import com.jscape.inet.ftp.FtpException;

/**
 * The server answered a download with a bad response.
 */
public class FtpBadDownloadException extends FileTransferException {

    public FtpBadDownloadException(FtpException cause) {
        super(cause);
    }
}
