package diplomat.server.scheduler;

import diplomat.common.BackgroundTask;
import diplomat.common.DateFormatter;
import diplomat.server.job.JobScheduler;
import diplomat.server.log.Logger;

import java.util.Calendar;
import java.util.Date;

/**
 * Background task that detects changes of the system clock.
 */
public class ClockChangeMonitor extends BackgroundTask {
    //////////////////////////////////////////////////////////////////////////
    // C L A S S   V A R I A B L E S

    /**
     * singleton
     */
    private static ClockChangeMonitor instance = null;

    private static final DateFormatter dateFormat = new DateFormatter("yyyyMMdd.HHmmss z");

    //////////////////////////////////////////////////////////////////////////
    // I N S T A N C E   V A R I A B L E S

    /**
     * Set to true when the monitor has been told to stop
     */
    private volatile boolean stopped = false;


    //////////////////////////////////////////////////////////////////////////
    // C L A S S   M E T H O D S

    /**
     * For singleton
     * @return Singleton instance of this class.
     */
    public static ClockChangeMonitor getInstance() {
        // The instance is created on the first call.
        if (instance == null) {
            instance = new ClockChangeMonitor();
        }
        return instance;
    }

    //////////////////////////////////////////////////////////////////////////
    // I N S T A N C E   M E T H O D S

    private ClockChangeMonitor() {
    }


    //////////////////////////////////////////////////////////////////////////
    // I M P L E M E N T E D   B A C K G R O U N D   T A S K   M E T H O D S

    /**
     * Get the name of this task, used in thread naming.
     */
    @Override
    public String getName() {
        return "Time Change";
    }


    //////////////////////////////////////////////////////////////////////////
    // O V E R R I D D E N   B A C K G R O U N D   T A S K   M E T H O D S

    /**
     * Tell the task to stop() running, usually from another thread.
     */
    @Override
    public void stop() {
        stopped = true;
    }


    //////////////////////////////////////////////////////////////////////////
    // R U N N A B L E   M E T H O D S

    /**
     * Every minute, compare the current time with the expected time; when they differ
     * by more than the tolerance, ping the scheduler and reschedule jobs.
     */
    @Override
    public void run() {
        final long MINUTES = 60 * 1000;        // managed in milliseconds

        // A drift of more than 5 minutes (300000 ms) over one sleep counts as a clock change.
        // Exactly 5 minutes does not.
        final long TOLERANCE = 5 * MINUTES;    // allow 5 minute grace for leeway

        final long JOB_RESTART_PAUSE = 5000;   // pause after pinging the timer

        Calendar currentCal = Calendar.getInstance();
        Date lastTime;
        Date nextTime;
        long diff;

        while (!stopped) {
            // The time is taken before the sleep, so the expected wake time is this value plus one
            // minute.
            lastTime = new Date();
            try {
                // An interrupt skips the check for this pass, and the next pass starts from a
                // fresh time.
                Thread.sleep(MINUTES); // sleep for a full minute

                // awake -> check if time matches what is expected
                nextTime = new Date();
                lastTime = new Date(lastTime.getTime() + MINUTES);
                // For example, a clock set 10 minutes forward during the sleep gives 600000 ms and
                // is flagged. A sleep that overruns by 2 seconds gives 2000 ms and is ignored.
                diff = nextTime.getTime() - lastTime.getTime();

                // Clock changes in both directions are caught.
                if (diff > TOLERANCE || diff < TOLERANCE * -1) {
                    Logger.warn("The system clock appears to have changed.\n" +
                            "Current time: " + dateFormat.format(nextTime) + "\n" +
                            "Expected time: " + dateFormat.format(lastTime));

                    TransactionScheduler.pingTimer(); // jobs woken up!
                    Logger.debug("The scheduler has been pinged to run any jobs that may have been missed due to the system clock change.");

                    try {
                        // This pause gives the timer thread time to run missed tasks before jobs
                        // are resumed.
                        Thread.sleep(JOB_RESTART_PAUSE);
                    } catch (InterruptedException ex) {
                        // ignored
                    }
                    JobScheduler.getInstance().rescheduleDailyAndMonthlyJobs();
                    Logger.debug("All daily and monthly jobs have been rescheduled due to the system clock change.");
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }
}
