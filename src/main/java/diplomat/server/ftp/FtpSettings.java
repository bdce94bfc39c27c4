package diplomat.server.ftp;

import diplomat.common.AgentOptions;
import diplomat.common.ConnectionSpec;
import diplomat.server.job.Transaction;

/**
 * The settings that every FTP, FTPS and SFTP agent shares: retries, size tolerances, the timeout
 * and the debug level.
 */
public class FtpSettings {

    /**
     * Allowed difference between expected and transferred size, in percent, for ASCII transfers
     * (line ends may change) and for binary ones.
     */
    public static int asciiSizeTolerance = 5;

    public static int binarySizeTolerance = 0;

    /**
     * Attempts per command, connection, download and upload, and listings answered as empty
     * before the directory is taken as empty.
     */
    public static int commandRetries = 3;

    public static int connectRetries = 3;

    public static int downloadRetries = 3;

    public static int uploadRetries = 3;

    public static int emptyListRetries = 3;

    public static int retryDelaySeconds = 5;

    /**
     * Milliseconds; 0 or less leaves the clients' defaults and a 30-second connect wait.
     */
    private static int timeout = 30000;

    /**
     * Above zero, each session writes its commands and replies to a debug log.
     */
    private static int debugLevel = 0;

    /**
     * Creates the client for an FTP agent; the options' kind chooses FTP, FTPS or SFTP.
     */
    public static FtpClient createClient(Transaction job, AgentOptions options) {
        return new FtpClient(job, (options instanceof ConnectionSpec) ? ((ConnectionSpec) options).getKind() : null);
    }

    public static void setTimeout(int value) {
        timeout = value;
    }

    public static int getTimeout() {
        return timeout;
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }
}
