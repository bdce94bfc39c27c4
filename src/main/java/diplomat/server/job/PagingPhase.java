package diplomat.server.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What a job's transfer agents leave behind: their debug logs, named in the job log at the end, and
 * the local copies of downloaded files, deleted at the end.
 */
public class PagingPhase {

    private final Transaction job;
    private final List entries = new ArrayList();
    private final List files = new ArrayList();

    public PagingPhase(Transaction job) {
        this.job = job;
    }

    /**
     * Adds an agent's debug log; null is ignored.
     */
    public synchronized void addEntry(File debugLog) {
        if (debugLog != null && !entries.contains(debugLog))
            entries.add(debugLog);
    }

    /**
     * Adds a downloaded file to delete when the job ends.
     */
    public synchronized void addFile(File file) {
        if (file != null && !files.contains(file))
            files.add(file);
    }

    /**
     * Names the debug logs in the job log and deletes the downloaded files.
     */
    public synchronized void complete() {
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            File log = (File) iter.next();
            if (log.exists())
                job.logInfo("Transfer debug log: " + log.getAbsolutePath());
        }
        for (Iterator iter = files.iterator(); iter.hasNext(); ) {
            File file = (File) iter.next();
            if (file.exists() && !file.delete())
                job.logWarn("Cannot delete temporary file " + file.getAbsolutePath());
        }
        files.clear();
    }
}
