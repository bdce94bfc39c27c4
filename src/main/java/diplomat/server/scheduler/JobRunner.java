package diplomat.server.scheduler;

import diplomat.common.BackgroundTask;
import diplomat.common.JobStatus;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Background task that manages running job queue.
 */
public class JobRunner extends BackgroundTask {
    //////////////////////////////////////////////////////////////////////////
    // C L A S S   V A R I A B L E S

    /**
     * singleton
     */
    private static JobRunner instance = null;


    //////////////////////////////////////////////////////////////////////////
    // I N S T A N C E   V A R I A B L E S

    /**
     * user-defined maximum number of jobs to be allowed to run concurrently
     */
    private int maxRunning;

    /**
     * List of TransactionScheduler objects that have been queued to run
     */
    private List pendingQueue;

    /**
     * List of jobs that have started running, and have not yet completed
     */
    private List runningQueue;

    /**
     * Set to true when the runner has been told to stop
     */
    private volatile boolean stopped = false;


    //////////////////////////////////////////////////////////////////////////
    // C L A S S   M E T H O D S

    /**
     * For singleton
     * @return Singleton instance of this class.
     */
    public static JobRunner getInstance() {
        // Returns null until a JobRunner has been constructed. TransactionScheduler.cancel,
        // cancelJob, terminateJob and queueJob all call through it, so a runner must exist first.
        return instance;
    }


    //////////////////////////////////////////////////////////////////////////
    // I N S T A N C E   M E T H O D S

    public JobRunner() {
        // By default up to 50 jobs may run at the same time.
        this(50);
    }

    public JobRunner(int maxRunning) {
        this.maxRunning = maxRunning;
        pendingQueue = new ArrayList();
        runningQueue = new ArrayList();
        // Each new runner replaces the singleton, so the most recently constructed one wins.
        instance = this;
    }


    //////////////////////////////////////////////////////////////////////////
    // I M P L E M E N T E D   B A C K G R O U N D   T A S K   M E T H O D S

    /**
     * Get the name of this task, used in thread naming.
     */
    @Override
    public String getName() {
        return "Job Runner";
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
     * Busy wait to manage the job queue.
     */
    @Override
    public void run() {
        while (!stopped) {
            //remove jobs from the queue that have completed
            try {
                // Every pass starts with a 5 second sleep. A submitted job therefore waits up to
                // about 5 seconds before it starts, and stop() takes effect only after the current
                // sleep ends.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                //avoid ConcurrentModificationException
                Iterator iter = runningQueue.iterator();
                while (iter.hasNext()) {
                    JobStatus status = ((Transaction)iter.next()).getStatus();
                    // A null status counts as finished, so that job gives up its running slot.
                    if (status == null || status.equals(JobStatus.COMPLETED) || status.equals(JobStatus.CANCELLED)) {
                        iter.remove(); // remove from running queue
                    }
                }
            } catch (Throwable t) {
                Logger.error("Error in JobRunner while processing runningQueue", t);
            }

            //put jobs in the running queue based on the maximum number allowed to run
            synchronized (pendingQueue) {
                try {
                    // Pending jobs start in submission order, index 0 first, until the running
                    // count reaches maxRunning. With maxRunning of 0 or less, nothing ever starts.
                    while (runningQueue.size() < maxRunning && pendingQueue.size() > 0) {
                        TransactionScheduler scheduler = (TransactionScheduler)pendingQueue.remove(0);
                        // The executor dequeues the job before it is counted as running.
                        scheduler.dequeueJob();
                        runningQueue.add(scheduler.getJob());
                    }
                } catch (Throwable t) {
                    Logger.error("Error in JobRunner while processing pendingQueue", t);
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // T A S K   S E R V I C E   M E T H O D S

    /**
     * Submit a task to the Job Runner for queuing and execution when allowed.
     * @param job to be executed later/when allowed
     */
    public void submit(TransactionScheduler job) {
        synchronized (pendingQueue) {
            pendingQueue.add(job);
        }
    }


    /**
     * Remove a task from the pending queue.
     * @param job to be removed.
     * @return boolean <tt>true</tt> if that job was in the pending queue and was removed;
     *                <tt>false</tt> if not in queue (possibly running).
     */
    public boolean removePending(TransactionScheduler job) {
        synchronized (pendingQueue) {
            return pendingQueue.remove(job);
        }
    }
}
