package diplomat.server.managers;

import diplomat.common.BackgroundTask;
import diplomat.common.ServerException;
import diplomat.server.db.audit.AuditStore;
import diplomat.server.log.Logger;

import java.util.Date;
import java.util.List;

/**
 * Background task that moves the audit records and user activities older than the retention
 * period to the audit store's archive, one batch at a time.
 */
public class AuditArchiver extends BackgroundTask {
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final AuditStore auditDb;
    private final int retentionDays;
    private final int batchSize;

    // Running from creation, since the manager schedules each archiver as soon as it is made,
    // until run returns.
    private volatile boolean running = true;
    private volatile boolean stopped = false;
    private volatile String status = "Waiting to start";

    /**
     * The records move to the audit store's own archive tables, so the output folder and the
     * compression level are not used.
     */
    public AuditArchiver(AuditStore auditDb, int retentionDays, int batchSize,
            String outputDirectory, int compressionLevel) {
        this.auditDb = auditDb;
        this.retentionDays = Math.max(retentionDays, 0);
        this.batchSize = batchSize;
    }

    @Override
    public String getName() {
        return "Audit Archiver";
    }

    /**
     * Archives the job records started, and the user activities made, more than retentionDays
     * ago; on success the last archive date is stamped. Stops between batches when cancelled.
     */
    @Override
    public void run() {
        try {
            Date cutoff = new Date(System.currentTimeMillis() - retentionDays * MILLIS_PER_DAY);
            Logger.info("Audit archive started: records older than " + retentionDays
                    + " days (before " + cutoff + ")");

            status = "Finding audit records to archive";
            List ids = auditDb.getRecordsBefore(cutoff);
            int records = archiveInBatches(ids, true);

            status = "Finding user activities to archive";
            List sequenceNumbers = auditDb.getUserActivitiesBefore(cutoff);
            int activities = stopped ? 0 : archiveInBatches(sequenceNumbers, false);

            String done = "archived " + records + " of " + ids.size() + " audit records and "
                    + activities + " of " + sequenceNumbers.size() + " user activities";
            if (stopped) {
                status = "Cancelled: " + done;
                Logger.info("Audit archive cancelled: " + done);
            } else {
                status = "Complete: " + done;
                Logger.info("Audit archive complete: " + done);
                // Stamps the last archive date; the archive-requested setting is left as it is.
                AuditTrailManager manager = AuditTrailManager.getInstance();
                manager.setArchiveStatus(manager.isArchiveEnabled());
            }
        } catch (ServerException e) {
            status = "Failed: " + e.getMessage();
            Logger.error("Audit archive failed", e);
        } finally {
            running = false;
        }
    }

    /**
     * Archives the given ids (job record ids or activity sequence numbers) in batches of
     * batchSize (all at once when it is not positive) and returns how many were archived.
     */
    private int archiveInBatches(List ids, boolean auditRecords) throws ServerException {
        String what = auditRecords ? "audit records" : "user activities";
        int size = batchSize > 0 ? batchSize : Math.max(ids.size(), 1);
        int done = 0;
        while (done < ids.size() && !stopped) {
            List batch = ids.subList(done, Math.min(done + size, ids.size()));
            status = "Archiving " + what + " " + (done + 1) + " to " + (done + batch.size())
                    + " of " + ids.size();
            if (auditRecords) {
                auditDb.archiveRecords(batch);
            } else {
                auditDb.archiveUserActivities(batch);
            }
            done += batch.size();
        }
        return done;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The current step of the archive, or its outcome once it has ended.
     */
    public String getStatus() {
        return status;
    }
}
