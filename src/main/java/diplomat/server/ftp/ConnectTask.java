package diplomat.server.ftp;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.sftp.Sftp;

/**
 * Opens the connection of an FTP or FTPS client (an Ftps is an Ftp) or of an SFTP client.
 */
class ConnectTask extends FtpTask {

    private Ftp ftp;

    private Sftp sftp;

    public ConnectTask(Ftp ftp) {
        this.ftp = ftp;
    }

    public ConnectTask(Sftp sftp) {
        this.sftp = sftp;
    }

    @Override
    protected void execute() throws Exception {
        if (ftp != null) {
            ftp.connect();
        } else {
            sftp.connect();
        }
    }
}
