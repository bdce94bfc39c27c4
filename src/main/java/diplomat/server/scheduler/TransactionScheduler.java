package diplomat.server.scheduler;

import diplomat.common.SchedulePolicy;
import diplomat.common.DateFormatter;
import diplomat.model.FileSpec;
import diplomat.model.JobCompletionStatus;
import diplomat.common.JobStatus;
import diplomat.common.KeyReference;
import diplomat.common.PollingType;
import diplomat.common.ServerException;
import diplomat.server.JobExecutor;
import diplomat.server.JobRegistry;
import diplomat.server.job.JobScheduler;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;
import diplomat.server.managers.CacheManager;
import diplomat.server.managers.TransactionManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Class to manage scheduling and running jobs for transactions.
 */
public class TransactionScheduler {
    // C L A S S   V A R I A B L E S

    /**
     * One timer for the entire application domain
     */
    private static TaskTimer timer = null;

    /**
     * JobScheduler for managing and running jobs
     */
    private static JobScheduler jobManager = JobScheduler.getInstance();

    /**
     * Job monitor
     */
    private static JobRegistry jobRegistry = JobRegistry.getInstance();

    /**
     * License manager for checking the license before running any jobs
     */
    private static CacheManager licenseManager = CacheManager.getInstance();

    /**
     * Transaction manager
     */
    private static TransactionManager transactionManager = TransactionManager.getInstance();

    /**
     * Flag to indicate that timers should not get rescheduled
     */
    private static boolean shutdown = false;

    /**
     * One formatter is shared by all schedulers for debug messages.
     */
    private static final DateFormatter dateFormat = new DateFormatter("yyyyMMdd.HHmmss z");


    // T R A N S I E N T   D A T A

    /**
     * The timed task that runs the scheduler
     */
    private ScheduledTask timerTask;

    /**
     * The currently running or queued job
     */
    private Transaction job = null;


    // D A T A   O B J E C T S

    /**
     * Data object representing what to run: the transaction
     */
    private KeyReference transaction;

    /**
     * Data object representing when to run: the schedule
     */
    private SchedulePolicy schedule;


    // I N S T A N C E   D A T A

    /**
     * Whether this scheduler has been cancelled
     */
    private boolean cancelled;

    /**
     * Timestamp of the last run this scheduler performed
     */
    private Date lastRun;

    /**
     * Timestamp of the next run this scheduler will perform (next time, not last time it ran)
     */
    private Date nextRun = null;


    // C L A S S   M E T H O D S

    /**
     * Break the sleep of the timer so that it will wake up and check to run any missed jobs
     */
    public static void pingTimer() {
        // This needs the shared timer, which exists only after the first scheduler has been
        // constructed.
        timer.wakeUp();
        Logger.debug("Timer pinged");
    }


    /**
     * Send a signal to all scheduler timers to shutdown, so that no timer gets rescheduled.
     * Any thread that is running will NOT be dealt with here.
     */
    public static void cancelAllTimers() {
        // The flag is set first, so startTimer refuses every later request, including from
        // schedulers created afterwards.
        shutdown = true;
        if (timer != null) {
            timer.cancel();
        }
    }


    // I N S T A N C E   M E T H O D S

    /**
     * Create a new transaction scheduler for the transaction specified
     * @param transaction that is being scheduled for periodic execution
     */
    public TransactionScheduler(KeyReference transaction) {
        this(transaction, 0);
    }

    /**
     * Create a new transaction scheduler for the transaction specified
     * @param transaction that is being scheduled for periodic execution
     * @param intervalDuration compute the next execution at this interval <i>past</i> the actual start of the schedule
     */
    public TransactionScheduler(KeyReference transaction, int intervalDuration) {
        this.transaction = transaction;
        this.schedule = transaction.getConnection();

        // lastRun starts at construction time, before any job has run.
        lastRun = new Date();

        // All schedulers share this timer. Its single thread runs at maximum priority and runs
        // every scheduler's task one after another.
        if (timer == null) { // the first schedule must create the timer
            timer = new TaskTimer(Thread.MAX_PRIORITY);
        }
        timerTask = null;

        startTimer(intervalDuration);
    }

    /**
     * Cancel any future scheduled runs of this job and do not affect any currently
     * running tasks. Running tasks may be stopped using {@link #terminateJob()} or
     * {@link #interruptJob()}.
     * @return <tt>true</tt> if the job was scheduled but had not yet run
     * @see #terminateJob()
     * @see #interruptJob()
     */
    public boolean cancel() {
        cancelled = true;
        // This also withdraws a job still waiting in the runner's pending queue. A job that is
        // already running is left alone.
        JobRunner.getInstance().removePending(this);
        Logger.debug("Transaction \"" + transaction.getName() + "\": Scheduler cancelled.");
        // Returns true only when the current timer task was still SCHEDULED. The task is marked
        // CANCELLED either way and is dropped when it reaches the head of the timer queue.
        return (timerTask == null ? false : timerTask.cancel());
    }

    /**
     * Instruct the job scheduler to cancel any queued jobs owned by this transaction scheduler.
     */
    public void cancelJob() {
        if (job != null) {
            Logger.debug("Transaction \"" + transaction.getName() + "\": Cancelling job for this transaction.");
            // Tells the job whether it was still pending and has now been removed, or had already
            // been handed to the runner.
            job.cancel(JobRunner.getInstance().removePending(this));
            interruptJob();
        }
    }

    /**
     * Get the current or most recently run job object.
     * @return Transaction of current or most recent run of this scheduler (or <tt>null</tt> if never been run
     */
    public Transaction getJob() {
        return job;
    }

    /**
     * Get the job completion status that indicates how/why the job completed.
     * @return JobCompletionStatus of the current job, or <tt>null</tt> if there is no job.
     * @see #getJobState()
     */
    public JobCompletionStatus getJobStatus() {
        return job == null ? null : job.getOutcome();
    }

    /**
     * Get the current (most recent) job state.
     * @return JobState value indicating the state of the current job.
     * @see #getJobStatus()
     * @see diplomat.common.JobStatus
     */
    public JobStatus getJobState() {
        return job == null ? null : job.getStatus();
    }

    /**
     * Get the date/time of the next run this transaction is scheduled to have.
     * @return Date (next run); <tt>null</tt> if job runs on demand
     */
    public Date getNextRun() {
        return nextRun;
    }

    /**
     * Get the report text of the current or most recent job executed by this transaction.
     * @return String report text of most recently run job; <tt>null</tt> if none have run
     */
    public String getJobReportText() {
        return job == null ? null : job.getReportText();
    }

    /**
     * Get the transaction this scheduler will run.
     * @return KeyReference to the transaction this scheduler will run logically.
     * @see diplomat.common.KeyReference
     */
    public KeyReference getTransaction() {
        return transaction;
    }

    /**
     * Instruct the job executor (singleton) to interrupt the job owned by
     * this transaction scheduler.
     */
    public void interruptJob() {
        if (job != null) {
            Logger.debug("Transaction \"" + transaction.getName() + "\": Interrupting job for this transaction.");
            JobExecutor.getInstance().interrupt(job);
        }
    }

    /**
     * The timer thread and transaction scheduler may be cancelled -- meaning no more
     * actions will be scheduled. If any past action is still being handled, it will
     * complete and then terminate.
     * @return <tt>true</tt> if this scheduler has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Find out whether all timers have been told to shut down.
     * @return <tt>true</tt> once {@link #cancelAllTimers()} has been called.
     */
    public boolean isShuttingDown() {
        return shutdown;
    }

    /**
     * Find out whether the schedule is polled daily.
     * @return boolean <tt>true</tt> if polling each day.
     */
    public boolean isDaily() {
        return schedule.getPollingType() == PollingType.DAYS;
    }

    /**
     * Find out whether the schedule is polled monthly.
     * @return boolean <tt>true</tt> if polling each month.
     */
    public boolean isMonthly() {
        return schedule.getPollingType() == PollingType.MONTHS;
    }

    /**
     * Find out if this transaction has generated a job that is currently queued for running.
     * @return <tt>true</tt> if the job has been generated but not yet run.
     */
    public boolean isJobQueued() {
        return job == null ? false : job.getStatus().equals(JobStatus.PENDING);
    }

    /**
     * Find out if this transaction has generated a job that is currently running.
     * @return <tt>true</tt> if the job is running.
     */
    public boolean hasRunningJob() {
        // Any status other than COMPLETED counts as running here, including QUEUED and CANCELLED.
        return job == null ? false : !job.getStatus().equals(JobStatus.COMPLETED);
    }

    /**
     * Instruct the job executor (singleton) to terminate the job owned by
     * this transaction scheduler.
     */
    public void terminateJob() {
        if (job != null) {
            Logger.debug("Transaction \"" + transaction.getName() + "\": Terminating job for this transaction.");
            job.terminate(JobRunner.getInstance().removePending(this));
            JobExecutor.getInstance().terminate(job);
        }
    }

    /**
     * Compute the next poll of this transaction's schedule again.
     */
    public void reschedule() {
        scheduleNextPoll();
    }

    /**
     * Run the job for this transaction only if it is due according to its schedule,
     * then schedule the next poll.
     */
    public void runIfDue() {
        // Checks run in this order: license, excluded weekday, start time, then
        // enabled/operational and suspension. Only the first check that stops the run is logged.
        if (!CacheManager.getInstance().isLicensed()) {
            Logger.warn("Transaction \"" + transaction.getName() + "\": Attempt to run a job without a valid license");
        } else if (isExcludedToday()) {
            Logger.debug("Transaction \"" + transaction.getName() + "\": Not run because of exclusions");
        } else if (isBeforeStartTime()) {
            Logger.debug("Transaction \"" + transaction.getName() + "\": Not run because current time precedes transaction start time");
        } else if (transaction.isEnabled() && licenseManager.isOperational()) {
            runUnlessSuspended();
        }

        // This runs whether or not a job was queued, so a skipped or failed run still gets its
        // next poll computed.
        scheduleNextPoll();
    }

    /**
     * The run of a due poll once the licence lets jobs operate: a job is queued unless the
     * transaction is suspended.
     */
    public void runUnlessSuspended() {
        if (jobManager.isTransactionSuspended(transaction)) {
            Logger.debug("Transaction \"" + transaction.getName() + "\": Not run because transaction is suspended");
        } else {
            try {
                runJob(false);
            } catch (ServerException e) {
                // A job already queued or still running for this transaction ends up here. It
                // is logged as a warning and the poll still goes on.
                Logger.warn(e.getMessage());
            }
        }
    }

    /**
     * Queue a job immediately using the given transaction instead of the one this
     * scheduler holds.
     * @param transaction to execute a job for.
     * @throws ServerException if a previous job for this transaction is queued or still running
     */
    public void runWithTransaction(KeyReference transaction) throws ServerException {
        KeyReference previousTransaction = this.transaction;
        // The given transaction is swapped in only while runJob runs. The finally block restores
        // this scheduler's own transaction even when runJob throws.
        this.transaction = transaction;
        try {
            runJob(true); // throws exceptions
        } finally {
            this.transaction = previousTransaction;
        }
    }

    /**
     * Instruct the job executor to dequeue the job owned by this transaction scheduler.
     */
    public void dequeueJob() {
        JobExecutor.getInstance().dequeue(job);
    }

    /**
     * Queue a job for this transaction immediately, reporting the given files.
     */
    public void runWith(FileSpec filesToReport) throws ServerException {
        // filesToReport must not be null, because its file count is read here. The transaction is
        // looked up again by name, not taken from this scheduler.
        queueJob(false, filesToReport, filesToReport.getFileCount()); // throws exceptions
    }

    /**
     * Human-readable text representation for this transaction scheduler.
     * @return String text representation
     */
    @Override
    public String toString() {
        return transaction.getName();
    }


    // I N S T A N C E   S E R V I C E   M E T H O D S

    /**
     * Check to see if the current time is before the start time for this transaction
     * schedule.
     * @return boolean <tt>true</tt> if current time is before start time (no jobs run)
     */
    private boolean isBeforeStartTime() {
        Calendar today = Calendar.getInstance();
        Calendar startTime = Calendar.getInstance();
        // A current time equal to the start time counts as not before it, so jobs may run.
        startTime.setTime(schedule.getStartTime());
        return today.before(startTime);
    }

    /**
     * Check to see if the current day falls within the set of exclusions.
     * @return boolean <tt>true</tt> if current day is excluded
     */
    private boolean isExcludedToday() {
        boolean todayExcluded = false;
        Calendar today = Calendar.getInstance();
        // Maps Calendar.DAY_OF_WEEK to the three-letter names the schedule uses for exclusions.
        // For example, on a Wednesday only "Wed" is checked.
        if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            todayExcluded = schedule.isDayExcluded("Sun");
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            todayExcluded = schedule.isDayExcluded("Mon");
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            todayExcluded = schedule.isDayExcluded("Tue");
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            todayExcluded = schedule.isDayExcluded("Wed");
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            todayExcluded = schedule.isDayExcluded("Thu");
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            todayExcluded = schedule.isDayExcluded("Fri");
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            todayExcluded = schedule.isDayExcluded("Sat");
        }
        return todayExcluded;
    }

    /**
     * Compute the next polling time, based on the current polling type and schedule parameters, and
     * advance the last run date to the current date.
     */
    private void scheduleNextPoll() {
        PollingType polling = schedule.getPollingType();
        // Daily and monthly schedules use a one-shot timer task, so a new one is created after
        // every run. startTimer also sets nextRun.
        if (polling == PollingType.MONTHS || polling == PollingType.DAYS) {
            startTimer(0); // since the scheduler timer is not periodic but started (over) after each run
        } else {
            // For hourly and minutely schedules the repeating timer task keeps firing, and nextRun
            // is only recalculated. For example, a 2 hour interval polled at 10:15 gives 12:15.
            Calendar nextPoll = Calendar.getInstance();
            if (polling == PollingType.HOURS) {
                nextPoll.add(Calendar.HOUR, schedule.getPollingInterval());
            } else if (polling == PollingType.MINUTES) {
                nextPoll.add(Calendar.MINUTE, schedule.getPollingInterval());
            } else {
                // After this, nextRun is set to the current time, because no interval was added.
                Logger.error("Unknown polling type for transaction " + transaction.getName() + ": " + polling.toString());
            }
            nextRun = nextPoll.getTime();
        }
        // lastRun moves to now even when no job was queued.
        lastRun = new Date();
    }

    /**
     * Current transaction schedule is active and ready to run. Queue a job if none already queued.
     * @param useCurrentTransaction <tt>true</tt> if the transaction this scheduler knows about should
     *  be used to form tasks to run (e.g., if manually running a job); <tt>false</tt> if it should
     *  refresh the transaction from the transaction manager when submitting jobs
     * @throws ServerException if this job or a job previously queued for this transaction has not
     *  yet started/completed. A transaction can only have one job at a time.
     */
    private void runJob(boolean useCurrentTransaction) throws ServerException {
        queueJob(useCurrentTransaction, null, 0);
    }

    /**
     * Current transaction schedule is active and ready to run. Queue a job if none already queued.
     * @param useCurrentTransaction <tt>true</tt> if the transaction this scheduler knows about should
     *  be used to form tasks to run (e.g., if manually running a job); <tt>false</tt> if it should
     *  refresh the transaction from the transaction manager when submitting jobs
     * @param files list of files to report; <tt>null</tt> if none are given
     * @param numFiles number of files to report
     * @throws ServerException if this job or a job previously queued for this transaction has not
     *  yet started/completed. A transaction can only have one job at a time.
     */
    private synchronized void queueJob(boolean useCurrentTransaction, FileSpec files, int numFiles) throws ServerException {
        // The method is synchronized, so two threads cannot both pass these checks and create two
        // jobs for one scheduler.
        if (isJobQueued()) {
            throw new ServerException("Transaction \"" + transaction.getName() + "\": Attempt to run a job while previous job is queued");
        }
        if (hasRunningJob()) {
            throw new ServerException("Transaction \"" + transaction.getName() + "\": Attempt to run a job before previous job has completed");
        }
        // Queueing a new job clears any earlier cancel() of this scheduler.
        cancelled = false;
        // When not using the current transaction, the stored definition is fetched again by name,
        // so edits made since scheduling are used.
        job = Transaction.create(this, (useCurrentTransaction ? transaction : transactionManager.getTransaction(transaction.getName())), useCurrentTransaction, files, numFiles);
        // job must be assigned before submit, because the runner reads getJob() when it moves this
        // scheduler to running.
        JobRunner.getInstance().submit(this);
        Logger.debug("Transaction \"" + transaction.getName() + "\": Added to the pending run queue");
    }

    /**
     * Start the timer for this transaction timing task. Monthly and daily schedules are
     * scheduled once and started over after each run; other schedules repeat.
     * @param intervalDuration to compute the next execution at this interval <i>past</i> the actual start of the schedule (0 if start over)
     */
    private void startTimer(int intervalDuration) {
        // Disabled, held or shut-down schedules get no timer task, and nextRun keeps its previous
        // value.
        if (!schedule.isDisabled() && !schedule.isHeld() && !shutdown) {
            try {
                // The result holds the first run time, the period in milliseconds and a
                // description, in that order. A null result means nothing is scheduled.
                Object[] nextDate = schedule.computeSchedule(intervalDuration);
                if (nextDate != null) {
                    Calendar firstRun = (Calendar)nextDate[0];
                    long duration = (Long)nextDate[1];
                    String text = (String)nextDate[2];

                    if (timerTask != null) {
                        // The old task is marked cancelled directly. The timer thread then drops
                        // it when it reaches the head of the queue, so it never runs alongside the
                        // new task.
                        timerTask.state = ScheduledTask.CANCELLED;
                    }
                    // A fresh task is needed each time, because the timer refuses a task that is
                    // already scheduled or cancelled.
                    timerTask = new ScheduledTask(this);

                    // schedule the job runner -> kicks off event each scheduled execution time
                    PollingType polling = schedule.getPollingType();
                    if (polling != PollingType.MONTHS && polling != PollingType.DAYS) {
                        // The duration must be positive. Otherwise scheduleRepeating throws
                        // IllegalArgumentException, which the catch below does not handle.
                        timer.scheduleRepeating(timerTask, firstRun.getTime(), duration);
                    } else {
                        // A first run time in the past fires on the timer's next check.
                        timer.schedule(timerTask, firstRun.getTime());
                    }

                    nextRun = firstRun.getTime();

                    String msg = "Timer created for " + dateFormat.format(firstRun.getTime()) + " to repeat every " + text;
                    Logger.debug("Transaction \"" + transaction.getName() + "\": " + msg);
                }
            } catch (ServerException e) {
                Logger.error(e.getMessage());
            }
        }
    }
}
