package diplomat.server.ftp;

import com.jscape.inet.ftp.FtpException;

/**
 * The server answered an upload with a bad response.
 */
public class FtpBadUploadException extends FileTransferException {

    public FtpBadUploadException(FtpException cause) {
        super(cause);
    }
}
