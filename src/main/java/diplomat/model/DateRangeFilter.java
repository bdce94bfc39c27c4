package diplomat.model;

import diplomat.common.AuditRecord;

import java.util.Date;

/**
 * Keeps the job audit records of jobs started between two times, both included; a null bound is open.
 */
public class DateRangeFilter extends TransactionFilter {

    private final Date startDate;
    private final Date endDate;

    public DateRangeFilter(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public boolean matches(AuditRecord record) {
        Date start = record.getStartTime();
        if (start == null) {
            return false;
        }
        return (startDate == null || !start.before(startDate)) && (endDate == null || !start.after(endDate));
    }
}
