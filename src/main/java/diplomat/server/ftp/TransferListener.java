package diplomat.server.ftp;

import com.jscape.inet.ftp.FtpListener;
import com.jscape.inet.sftp.SftpListener;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a client's commands and replies to a debug stream; the SFTP client writes its own debug
 * output there too.
 */
public class TransferListener implements FtpListener, SftpListener {

    private OutputStream debugStream;

    /**
     * @param debugStream       where the session is written; null writes nothing
     */
    public TransferListener(OutputStream debugStream) {
        this.debugStream = debugStream;
    }

    public OutputStream getDebugStream() {
        return debugStream;
    }

    @Override
    public void commandSent(String command) {
        writeLine("> " + command);
    }

    @Override
    public void replyReceived(String reply) {
        writeLine("< " + reply);
    }

    /**
     * Progress is not logged; the commands and replies show each transfer.
     */
    @Override
    public void progress(String remoteFile, long bytes) {
    }

    private synchronized void writeLine(String line) {
        if (debugStream == null) {
            return;
        }
        try {
            String text = line.endsWith("\n") ? line : line + "\n";
            debugStream.write(text.getBytes(StandardCharsets.UTF_8));
            debugStream.flush();
        } catch (IOException e) {
            // A debug log that cannot be written must not stop the transfer
        }
    }
}
