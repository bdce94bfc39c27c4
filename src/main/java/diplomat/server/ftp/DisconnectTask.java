package diplomat.server.ftp;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.sftp.Sftp;

/**
 * Closes the connection of an FTP or FTPS client (an Ftps is an Ftp) or of an SFTP client.
 */
class DisconnectTask extends FtpTask {

    private Ftp ftp;

    private Sftp sftp;

    public DisconnectTask(Ftp ftp) {
        this.ftp = ftp;
    }

    public DisconnectTask(Sftp sftp) {
        this.sftp = sftp;
    }

    @Override
    protected void execute() throws Exception {
        if (ftp != null) {
            ftp.disconnect();
        } else {
            sftp.disconnect();
        }
    }
}
