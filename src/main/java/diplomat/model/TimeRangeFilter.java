/*
 * Tests a user activity's timestamp against an inclusive range given as Dates; either bound may be
 * null, which leaves that side open.
 */
package diplomat.model;

import diplomat.common.ActivityFilter;
import diplomat.common.UserActivity;

import java.util.Date;

/**
 * Keeps the user activities made between two times, both included; a null bound is open.
 */
public class TimeRangeFilter extends ActivityFilter {

    private final Date startDate;
    private final Date endDate;

    public TimeRangeFilter(Date startDate, Date endDate) {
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
    public boolean matches(UserActivity activity) {
        // Compared with Date.getTime() values: with start 1000 and end 2000, timestamps 1000 and
        // 2000 pass while 2001 fails.
        long time = activity.getTimestamp();
        return (startDate == null || time >= startDate.getTime())
            && (endDate == null || time <= endDate.getTime());
    }
}
