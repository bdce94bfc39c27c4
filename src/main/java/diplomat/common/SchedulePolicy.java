package diplomat.common;

import lombok.Getter;
import lombok.Setter;

import java.util.Calendar;
import java.util.Date;

/** A transaction's schedule policy: when it polls, which days it skips, retries, third-party runs. */
public class SchedulePolicy implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Day names that exclusions are indexed by (Calendar order). */
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    @Getter
    @Setter
    private PollingType pollingType = PollingType.DAYS;
    /** Minutes or hours between polls (MINUTES and HOURS schedules). */
    @Getter
    @Setter
    private int pollingInterval = 1;
    /** The day a MONTHS schedule runs on. */
    @Getter
    private DayOfMonth dayOfMonth = DayOfMonth.ONE;
    /** The time of day that DAYS and MONTHS schedules run at. */
    @Getter
    @Setter
    private Date pickupTime = new Date(0);
    /** No run happens before this moment. */
    @Getter
    @Setter
    private Date startTime = new Date(0);
    /** Minutes between rescans when no source file was found. */
    @Getter
    @Setter
    private int retryInterval = 15;
    @Getter
    @Setter
    private int numberRetries;
    @Getter
    @Setter
    private boolean notifyOnRetry;
    /** True when the timer never runs the transaction (it runs only when asked). */
    @Getter
    @Setter
    private boolean doNotRun;
    @Getter
    @Setter
    private boolean allowThirdParty;
    @Getter
    @Setter
    private char[] thirdPartyPassword = new char[0];
    /** One flag per day, Sunday first: true skips that day. */
    @Getter
    @Setter
    private boolean[] exclusions = new boolean[7];
    @Getter
    @Setter
    private boolean disabled;
    /** Set when the schedule was made for a manual run, so no timer is started for it. */
    @Setter
    private boolean manualRun;
    /** Seconds a job may take; zero for no limit. */
    @Getter
    @Setter
    private int timeout;

    public SchedulePolicy() {
    }

    public SchedulePolicy(SchedulePolicy other) {
        this.pollingType = other.pollingType;
        this.pollingInterval = other.pollingInterval;
        this.dayOfMonth = other.dayOfMonth;
        this.pickupTime = other.pickupTime == null ? null : new Date(other.pickupTime.getTime());
        this.startTime = other.startTime == null ? null : new Date(other.startTime.getTime());
        this.retryInterval = other.retryInterval;
        this.numberRetries = other.numberRetries;
        this.notifyOnRetry = other.notifyOnRetry;
        this.doNotRun = other.doNotRun;
        this.allowThirdParty = other.allowThirdParty;
        this.thirdPartyPassword = other.thirdPartyPassword == null ? null : other.thirdPartyPassword.clone();
        this.exclusions = other.exclusions == null ? null : other.exclusions.clone();
        this.disabled = other.disabled;
        this.manualRun = other.manualRun;
        this.timeout = other.timeout;
    }

    /** Sets the day a MONTHS schedule runs on. */
    public void setDayOfMonth(DayOfMonth dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    /** The polling unit (same as getPollingType()). */
    public PollingType getFrequency() {
        return pollingType;
    }

    /** How many times a scan is retried when no source file was found. */
    public int getRetryCount() {
        return numberRetries;
    }

    /** True when a failed scan is not retried. */
    public boolean isRetryDisabled() {
        return numberRetries <= 0;
    }

    /** "NONE" when scans are not retried, else "INTERVAL". */
    public String getRetryMode() {
        return isRetryDisabled() ? "NONE" : "INTERVAL";
    }

    public boolean allowsThirdParty() {
        return allowThirdParty;
    }

    /** True when the transaction only runs when a script or a third party asks. */
    public boolean isScripted() {
        return doNotRun;
    }

    /** True when third-party runs must give the password. */
    public boolean isPasswordProtected() {
        return thirdPartyPassword != null && thirdPartyPassword.length > 0;
    }

    /** The third-party password. */
    public char[] getPassword() {
        return thirdPartyPassword;
    }

    /** True when no timer may run the transaction: it is for a manual run or never runs by timer. */
    public boolean isHeld() {
        return manualRun || doNotRun;
    }

    /** True when the day ("Sun" to "Sat") is excluded; unknown names are not. */
    public boolean isDayExcluded(String day) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equalsIgnoreCase(day)) {
                return exclusions != null && i < exclusions.length && exclusions[i];
            }
        }
        return false;
    }

    /**
     * Works out when the schedule runs next. Returns the first run (Calendar), the period in
     * milliseconds (Long) and a description of the period (String). The first run is at or after
     * now and the start time, on a day not excluded (DAYS and MONTHS), shifted by offsetMinutes.
     */
    public Object[] computeSchedule(int offsetMinutes) throws ServerException {
        if (pollingType == null) {
            throw new ServerException("Schedule has no polling type");
        }
        Calendar now = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        if (startTime != null && startTime.after(now.getTime())) {
            first.setTime(startTime);
        }
        long period;
        String text;
        if (pollingType == PollingType.MINUTES || pollingType == PollingType.HOURS) {
            if (pollingInterval <= 0) {
                throw new ServerException("Polling interval must be positive: " + pollingInterval);
            }
            boolean minutes = pollingType == PollingType.MINUTES;
            period = pollingInterval * (minutes ? MINUTE : HOUR);
            text = pollingInterval + (minutes ? " minute(s)" : " hour(s)");
            if (startTime != null && !startTime.after(now.getTime())) {
                // Keep the start time's rhythm: the next multiple of the period after it.
                long elapsed = now.getTimeInMillis() - startTime.getTime();
                long steps = (elapsed + period - 1) / period;
                first.setTimeInMillis(startTime.getTime() + steps * period);
            }
        } else if (pollingType == PollingType.DAYS) {
            period = DAY;
            text = "1 day";
            setTimeOfDay(first);
            if (first.before(now)) {
                first.add(Calendar.DAY_OF_MONTH, 1);
            }
            for (int i = 0; i < 7 && isDayExcluded(DAYS[first.get(Calendar.DAY_OF_WEEK) - 1]); i++) {
                first.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (pollingType == PollingType.MONTHS) {
            if (dayOfMonth == null || dayOfMonth == DayOfMonth.ZERO) {
                throw new ServerException("Day of Month is not valid (must be non-zero)");
            }
            period = 30L * DAY;
            text = "1 month";
            setDayOfMonth(first);
            if (first.before(now)) {
                first.add(Calendar.MONTH, 1);
                setDayOfMonth(first);
            }
        } else {
            throw new ServerException("Unknown polling type: " + pollingType);
        }
        first.add(Calendar.MINUTE, offsetMinutes);
        return new Object[] {first, Long.valueOf(period), text};
    }

    /** Moves the calendar to the pickup time on its day. */
    private void setTimeOfDay(Calendar cal) {
        Calendar pickup = Calendar.getInstance();
        pickup.setTime(pickupTime == null ? new Date(0) : pickupTime);
        cal.set(Calendar.HOUR_OF_DAY, pickup.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, pickup.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /** Moves the calendar to the run day of its month (the last day for shorter months). */
    private void setDayOfMonth(Calendar cal) {
        int day = Math.min(dayOfMonth.getDay(), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.DAY_OF_MONTH, day);
        setTimeOfDay(cal);
    }
}
