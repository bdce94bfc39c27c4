package diplomat.common;

/**
 * A unit of work the server runs on a thread of its own: a job, a monitor, the job runner. The
 * runner names the thread after the task (a job after getKey), starts it at getPriority, calls
 * onBegin and then run, and calls stop to cancel the task.
 */
public abstract class BackgroundTask implements Runnable {

    @Override
    public abstract void run();

    /**
     * The task's name, for logs and thread names.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * The key that identifies the task in logs and thread names; by default its name.
     */
    public String getKey() {
        return getName();
    }

    /**
     * The thread priority to run the task at (Thread.MIN_PRIORITY to Thread.MAX_PRIORITY).
     */
    public int getPriority() {
        return Thread.NORM_PRIORITY;
    }

    /**
     * Called on the task's thread before run; does nothing unless overridden.
     */
    public void onBegin() {
    }

    /**
     * Asks a looping task to end; a task that runs once has nothing to stop.
     */
    public void stop() {
    }
}
