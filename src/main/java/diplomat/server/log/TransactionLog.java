package diplomat.server.log;

import diplomat.common.KeyReference;
import diplomat.server.ServerPaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of one job: the entries the server log wrote for it, in the file
 * <tt>jobs/&lt;transaction id&gt;.log</tt> of the log folder, begun anew by each job.
 */
public class TransactionLog {

    private final File file;
    private PrintWriter writer;
    private final boolean verbose;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Opens the log file of the transaction's next job, replacing the previous job's log. With
     * verbose the stack trace of an entry's exception is written too, otherwise only its message.
     */
    public TransactionLog(KeyReference transaction, boolean verbose) throws IOException {
        this.verbose = verbose;
        File dir = new File(ServerPaths.getLogDirectory(), "jobs");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create the job log folder " + dir.getAbsolutePath());
        String name = transaction.getId() != null ? transaction.getId() : String.valueOf(transaction.getName());
        file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
        writer = new PrintWriter(new FileWriter(file));
    }

    /**
     * Writes one line per entry: time, level and message, then the exception if any. Nothing is
     * written once the log is closed.
     */
    public synchronized void write(LogEntry entry) {
        if (writer == null || entry == null)
            return;
        String time = dateFormat.format(new Date(entry.getMillis()));
        writer.println(time + " " + entry.getLevel().getName() + " " + entry.getMessage());
        Throwable thrown = entry.getThrown();
        if (thrown != null) {
            if (verbose)
                thrown.printStackTrace(writer);
            else
                writer.println("    " + thrown);
        }
    }

    public synchronized void flush() {
        if (writer != null)
            writer.flush();
    }

    /**
     * Closing twice does nothing.
     */
    public synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * The log file, for attaching to the job's summary or reading back.
     */
    public File getFile() {
        return file;
    }
}
