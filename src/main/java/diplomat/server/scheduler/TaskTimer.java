package diplomat.server.scheduler;

import java.util.Date;

/**
 * A facility for threads to schedule tasks for future execution in a
 * background thread. Tasks may be scheduled for one-time execution, or for
 * repeated execution at regular intervals.
 * 
 * <p>Corresponding to each <tt>TaskTimer</tt> object is a single background
 * thread that is used to execute all of the timer's tasks, sequentially.
 * Timer tasks should complete quickly. If a timer task takes excessive time
 * to complete, it "hogs" the timer's task execution thread. This can, in
 * turn, delay the execution of subsequent tasks, which may "bunch up" and
 * execute in rapid succession when (and if) the offending task finally
 * completes.
 * 
 * <p>By default, the task execution thread does not run as a <i>daemon thread</i>,
 * so it is capable of keeping an application from terminating. If a caller
 * wants to terminate a timer's task execution thread rapidly, the caller
 * should invoke the timer's <tt>cancel</tt> method.
 * 
 * <p>If the timer's task execution thread terminates unexpectedly, for example,
 * because its {@linkplain Thread#stop method is invoked}, any further attempt
 * to schedule a task on the timer will result in an
 * {@link IllegalStateException}, as if the timer's <tt>cancel</tt> method
 * had been invoked.
 * 
 * <p>This class is thread-safe: multiple threads can share a single <tt>TaskTimer</tt>
 * object without the need for external synchronization.
 * 
 * <p>This class does <i>not</i> offer real-time guarantees: it schedules
 * tasks using the <tt>Object.wait(long)</tt> method.
 */
public class TaskTimer {
    
    /**
     * The timer task queue.  This data structure is shared with the timer
     * thread.  The timer produces tasks, via its various schedule calls,
     * and the timer thread consumes, executing timer tasks as appropriate,
     * and removing them from the queue when they&rsquo;re obsolete. 
     */
    private TaskHeap queue = new TaskHeap();

    /**
     * The timer thread.
     */
    private TimerThread thread = new TimerThread(queue);

    /**
     * Creates a new timer with the default Thread priority.
     */
    public TaskTimer() {
        // The thread starts in the constructor, so each timer owns one live thread from creation.
        thread.start();
    }

    /**
     * Creates a new timer with the Thread priority specified.
     */
    public TaskTimer(int threadPriority) {
        thread.setPriority(threadPriority);
        thread.start();
    }

    /**
     * Terminates this timer, discarding any currently scheduled tasks does not
     * interfere with a currently executing task (if it exists). Once a timer
     * has been terminated, its execution thread terminates gracefully, and no
     * more tasks may be scheduled on it.
     * 
     * <p>Note that calling this method from within the run method of a timer
     * task that was invoked by this timer absolutely guarantees that the
     * ongoing task execution is the last task execution that will ever be
     * performed by this timer.
     */
    public void cancel() {
        synchronized(queue) {
            // This runs under the queue lock. A concurrent scheduleInternal either completes
            // before the clear or sees running false and throws IllegalStateException.
            thread.running = false;
            queue.clear();
            queue.notify(); // In case queue was already empty.
        }
    }

    /**
     * Break the sleep of the queue thread so that it will wake up and check the
     * job queue to see if anything has been missed.
     */
    public void wakeUp() {
        synchronized (queue) {
            // Only the timer thread waits on the queue, so a single notify reaches it. It re-reads
            // the head and waits again if nothing is due.
            queue.notify();
        }
    }

    /**
     * Schedules the specified task for execution at the specified time. If
     * the time is in the past, the task is scheduled for immediate execution.
     * 
     * @param task - task to be scheduled.
     * @param time - time at which task is to be executed.
     */
    public boolean schedule(ScheduledTask task, Date time) {
        // A past time fires on the next check, because the timer thread fires any task whose time
        // is not after now.
        return scheduleInternal(task, time.getTime(), 0); // period of zero = one-shot
    }

    /**
     * Schedules the specified task for repeated execution, beginning at the
     * specified time. Each subsequent execution is scheduled the specified
     * period after the time at which the previous execution fired.
     *
     * @param task - task to be scheduled.
     * @param firstTime - First time at which task is to be executed.
     * @param period - time in milliseconds between successive task executions.
     * @throws IllegalArgumentException - if period is not positive.
     */
    public boolean scheduleRepeating(ScheduledTask task, Date firstTime, long period) {
        // Zero is rejected because a period of 0 marks a one-shot task.
        if (period <= 0) {
            throw new IllegalArgumentException("Non-positive period.");
        }

        return scheduleInternal(task, firstTime.getTime(), period);
    }

    // S C H E D U L I N G   S E R V I C E   M E T H O D S

    /**
     * Schedule the specified timer task for execution at the specified
     * time with the specified period, in milliseconds.  If period is
     * non-zero, the task is scheduled for repeated execution; if period is
     * zero, the task is scheduled for one-time execution. Time is specified
     * in Java <tt>Date.getTime</tt> format. This method checks timer state, task
     * state, and initial execution time, but not period.
     * 
     * @return <tt>false</tt> if the task was already scheduled or cancelled.
     * @throws IllegalArgumentException - if time is negative.
     * @throws IllegalStateException - if timer was canceled.
     */
    private boolean scheduleInternal(ScheduledTask task, long time, long period) {
        // A negative time is rejected before the timer state is checked.
        if (time < 0) {
            throw new IllegalArgumentException("Illegal execution time.");
        }

        synchronized(queue) {
            if (!thread.running) {
                // Timer was cancelled
                throw new IllegalStateException("Timer already cancelled.");
            }

            synchronized(task.lock) {
                // VIRGIN and EXECUTED tasks are accepted, so a task that has fired once can be
                // scheduled again.
                if (task.state == ScheduledTask.SCHEDULED
                    || task.state == ScheduledTask.CANCELLED) {
                    // Task already scheduled or cancelled
                    return false;
                }
                task.time = time;
                task.period = period;
                task.state = ScheduledTask.SCHEDULED;
            }

            queue.push(task);
            // The thread is notified only when the new task became the head, since only then does
            // its wait deadline move earlier.
            if (queue.peek() == task) {
                // New task is first entry in queue
                queue.notify();
            }
        }
        return true;
    }
}
