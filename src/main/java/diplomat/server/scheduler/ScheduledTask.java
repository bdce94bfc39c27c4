package diplomat.server.scheduler;

/**
 * A task run by the {@link TaskTimer} for a transaction scheduler. It holds
 * the scheduling state, next execution time and lock used by the timer.
 */
public class ScheduledTask implements Runnable {

    // I N S T A N C E   A T T R I B U T E S

    /**
     * The state of this task, chosen from the constants below.  Tasks can't
     * be serially reused. Allowed transitions are:
     * VIRGIN => SCHEDULED | CANCELLED
     * SCHEDULED => EXECUTED | CANCELLED
     * EXECUTED => CANCELLED
     */
    int state = VIRGIN;

    /**
     * This lock guards state, time and period. The timer always takes the queue lock before it.
     */
    final Object lock = new Object();


    // I N F O R M A T I O N   A B O U T   S C H E D U L I N G

    /**
     * Next execution time for this task in the format returned by <tt>Date.getTime</tt>.
     * It is meaningful only if state is SCHEDULED.
     */
    protected long time;

    /**
     * Period in milliseconds for repeating tasks.  A positive value schedules
     * the next run that long after the current time; a negative value is used
     * by its absolute size. A value of 0 indicates a non-repeating task.
     */
    long period = 0;

    /**
     * Reference to the scheduler this task will run for.
     */
    TransactionScheduler scheduler;


    // C L A S S   V A R I A B L E S

    /**
     * Class constants indicating possible states (transitions).
     * @see #state
     */
    static final int VIRGIN = 0;
    static final int SCHEDULED   = 1;
    static final int EXECUTED    = 2;
    static final int CANCELLED   = 3;


    // C O N S T R U C T O R

    /**
     * Creates a new timed task.
     * 
     * @param scheduler to run with this scheduled task.
     */
    protected ScheduledTask(TransactionScheduler scheduler) {
        this.scheduler = scheduler;
    }


    // I M P L E M E N T E D   M E T H O D

    /**
     * Cancels this task so that it will not be run again.
     * 
     * @return <tt>true</tt> if this task was scheduled and not yet executed
     * or cancelled; <tt>false</tt> otherwise.
     */
    public boolean cancel() {
        synchronized (lock) {
            // Returns true only for a SCHEDULED task. A VIRGIN or EXECUTED task is still marked
            // CANCELLED but returns false.
            boolean result = (state == SCHEDULED);
            state = CANCELLED;
            return result;
        }
    }


    /**
     * Run the scheduler for the transaction this timer task is bound to.
     */
    @Override
    public void run() {
        // This runs on the shared timer thread, so a slow runIfDue delays every other scheduler's
        // task.
        scheduler.runIfDue();
    }
}
