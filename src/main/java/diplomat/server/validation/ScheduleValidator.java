/*
 * Checks a transaction's schedule policy and returns the first error message, or null: a monthly
 * schedule needs a non-zero day of month, and not every exclusion may be set.
 */
package diplomat.server.validation;

import diplomat.common.SchedulePolicy;
import diplomat.common.PollingType;
import diplomat.common.DayOfMonth;

class ScheduleValidator {
    private SchedulePolicy schedule;
    
    public ScheduleValidator(SchedulePolicy schedule) {
        this.schedule = schedule;
    }
    
    public String validate() {
        String error = null;
        
        if (schedule.getFrequency() == PollingType.MONTHS
                && schedule.getDayOfMonth() == DayOfMonth.ZERO) {
            error = "Day of Month is not valid (must be non-zero)";
        }
        
        if (error == null) {
            boolean allTrue = true;
            // Stops at the first unset exclusion; with an empty exclusions array allTrue stays
            // true and the error is still reported.
            for (int i = 0; i < schedule.getExclusions().length && allTrue; i++)
                allTrue = allTrue && schedule.getExclusions()[i];
            if (allTrue)
                error = "Transaction will never run with all exclusions checked";
        }
        
        return error;
    }
}
