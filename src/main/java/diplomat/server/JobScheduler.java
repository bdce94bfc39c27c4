package diplomat.server;

import diplomat.common.BackgroundTask;
import diplomat.server.log.Logger;

import java.util.Hashtable;
import java.util.Map;

/**
 * Runs background tasks, each on a thread of its own (not the transaction scheduler
 * diplomat.server.job.JobScheduler).
 */
public class JobScheduler
{
    private static JobScheduler instance = null;

    private final Map threads = new Hashtable();

    private JobScheduler()
    {
    }

    public static synchronized JobScheduler getInstance()
    {
        if ( instance == null )
        {
            instance = new JobScheduler();
        }
        return instance;
    }

    /**
     * Starts the task on a daemon thread named after it: onBegin, then run. The thread is
     * forgotten when run returns.
     */
    public void schedule( final BackgroundTask task )
    {
        Thread thread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.onBegin();
                    task.run();
                }
                catch ( Throwable t )
                {
                    Logger.error( "Background task " + task.getName() + " failed", t );
                }
                finally
                {
                    threads.remove( task );
                }
            }
        }, task.getName() );
        thread.setDaemon( true );
        thread.setPriority( task.getPriority() );
        threads.put( task, thread );
        thread.start();
    }

    /**
     * Asks the task to stop and wakes its thread if it is sleeping.
     */
    public void cancel( BackgroundTask task )
    {
        task.stop();
        Thread thread = (Thread)threads.get( task );
        if ( thread != null )
        {
            thread.interrupt();
        }
    }

    /**
     * Starts the job on a daemon thread and returns that thread, so the caller can wait for it.
     */
    public Thread startJob( Runnable job )
    {
        Thread thread = new Thread( job, "Job " + job.getClass().getSimpleName() );
        thread.setDaemon( true );
        thread.start();
        return thread;
    }
}
