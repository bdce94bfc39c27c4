package diplomat.model;

import diplomat.common.JobHistoryRecord;
import diplomat.common.KeyReference;
import lombok.Getter;

import java.util.Date;

/**
 * A row of a transaction listing: the transaction's id, name and direction, with its suspension
 * status, next run and latest history record when the status report fills them.
 */
@Getter
public class TransactionSummary implements java.io.Serializable {

    private final String id;
    private final String name;
    private final Direction direction;
    private SuspensionStatus status;
    private Date nextRun;
    private JobHistoryRecord historyRecord;

    public TransactionSummary(KeyReference transaction) {
        this.id = transaction.getId();
        this.name = transaction.getName();
        this.direction = transaction.getDirection();
    }

    public void setStatus(SuspensionStatus status) {
        this.status = status;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    public void setHistoryRecord(JobHistoryRecord historyRecord) {
        this.historyRecord = historyRecord;
    }
}
