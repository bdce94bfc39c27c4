package diplomat.server.scheduler;

import diplomat.server.log.Logger;

/**
 * This "helper class" implements the timer's task execution thread, which
 * waits for tasks on the timer queue, executions them when they fire,
 * reschedules repeating tasks, and removes canceled tasks and "dead" tasks
 * from the timer queue.
 */
class TimerThread extends Thread {
    /**
     * This flag is set to false by TaskTimer.cancel, and when this thread
     * ends, to tell the timer that no more tasks are accepted.
     */
    boolean running = true;

    /**
     * The timer task queue.  This data structure is shared with the timer
     * object.  The timer product-consumer threads are (almost) completely
     * synchronized under this object's monitor.
     */
    private TaskHeap queue;

    /**
     * The queue is shared with the owning TaskTimer, and both sides lock it before touching it.
     */
    TimerThread(TaskHeap queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            processQueue();
        } finally {
            // Someone killed this Thread, behave as if Timer cancelled
            synchronized(queue) {
                // This runs however processQueue ends, so the timer then rejects new tasks instead
                // of queuing them for a dead thread.
                running = false;
                queue.clear(); // Eliminate obsolete references
            }
        }
    }


    /**
     * The main timer loop.  (See class comment.)
     */
    private void processQueue() {
        while (true) { // Wait for queue to become non-empty
            try {
                ScheduledTask task;
                boolean mustFire = false; // True if it's time for task to fire
                long currentTime;
                long executionTime = 0;

                synchronized(queue) {
                    // The loop re-checks after every notify, because wakeUp can notify while
                    // nothing is queued.
                    while (queue.isEmpty() && running)
                        queue.wait();
                    // The queue can only be empty here after cancel cleared running, so the thread
                    // ends.
                    if (queue.isEmpty())
                        break; // Queue is empty and will forever remain; die
                    
                    // Queue nonempty; look at first evt and do the right thing
                    boolean taskCancelled;
                    
                    task = queue.peek();
                    // The queue lock is taken before the task lock, the same order
                    // scheduleInternal uses, so the two cannot deadlock.
                    synchronized(task.lock) {
                        currentTime = System.currentTimeMillis();
                        taskCancelled = task.state == ScheduledTask.CANCELLED;
                        if (!taskCancelled) {
                            executionTime = task.time;
                            mustFire = executionTime <= currentTime;
                            if (mustFire) { // Task fire time has been reached.
                                if (task.period == 0) { // Non-repeating, remove
                                    queue.pop();
                                    task.state = ScheduledTask.EXECUTED;
                                } else { // Repeating task, reschedule
                                    // The next run is measured from now, not from the missed fire
                                    // time, so a late task runs once instead of catching up. Both
                                    // signs give now plus the period's size: 60000 or -60000 at
                                    // time T gives T+60000.
                                    queue.updateTop(task.period < 0 ? currentTime
                                            - task.period
                                            : currentTime + task.period);
                                }
                            }
                        } else
                            queue.pop();
                    }
                    if (!taskCancelled) {
                        if (!mustFire) // Task hasn't yet fired; wait
                            queue.wait(executionTime - currentTime);
                    } else
                        continue; // No action required, poll queue again
                }
                // The task runs outside the queue lock, so other threads can schedule meanwhile
                // and the task itself can schedule on this timer.
                if (mustFire) { // Task has reached its fire time, fire it
                    try {
                        task.run();
                    } catch (Throwable e) {
                        // CRITICAL: Unhandled exceptions thrown
                        // Without this, it will cause the thread to die -> stop running tasks
                        Logger.error("Error during task scheduling: ", e);
                        // don't rethrow!! -> crashes thread
                    }
                }
            } catch(InterruptedException e) {
                // unexpected; ignore
            }
        }
    }
}
