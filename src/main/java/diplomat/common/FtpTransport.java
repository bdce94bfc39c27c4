package diplomat.common;

/** A partner endpoint on an FTP, FTPS or SFTP server. */
public class FtpTransport extends FtpOptions implements Transport {
    private static final long serialVersionUID = 1L;

    /** The server account. */
    public FileSpecBase getFtpSpec() {
        return (FileSpecBase) getSite();
    }
}
