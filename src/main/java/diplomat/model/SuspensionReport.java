package diplomat.model;

import diplomat.common.JobStatus;
import lombok.Getter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The job status report: one summary per transaction, and per direction a count of the
 * transactions whose latest job is in each status. A disabled report (the datastore was busy) is
 * empty.
 */
@Getter
public class SuspensionReport implements java.io.Serializable {

    private boolean disabled;
    private final List<TransactionSummary> entries = new ArrayList<>();
    private final Map<Direction, Map<JobStatus, Integer>> directionCounts = new HashMap<>();

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void addEntry(TransactionSummary entry) {
        entries.add(entry);
    }

    /**
     * Counts one transaction of the given direction whose latest job has the given status.
     */
    public void addDirectionEntry(Direction direction, JobStatus status) {
        Map<JobStatus, Integer> counts = directionCounts.computeIfAbsent(direction, d -> new HashMap<>());
        counts.merge(status, 1, Integer::sum);
    }
}
