package diplomat.server;

import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;

/**
 * Runs transaction jobs, each on a thread of its own, once the job runner takes them off its queue.
 */
public class JobExecutor
{
    private static JobExecutor instance = null;

    private JobExecutor()
    {
    }

    public static synchronized JobExecutor getInstance()
    {
        if ( instance == null )
        {
            instance = new JobExecutor();
        }
        return instance;
    }

    /**
     * Starts the job on a daemon thread named after it: onBegin, then run. The job is registered
     * before its thread starts and leaves the registry when run returns.
     */
    public void dequeue( final Transaction job )
    {
        if ( job == null )
        {
            return;
        }
        Thread thread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    job.onBegin();
                    job.run();
                }
                catch ( ThreadDeath death )
                {
                    Logger.info( "Job " + job.getKey() + " terminated" );
                }
                catch ( Throwable t )
                {
                    Logger.error( "Job " + job.getKey() + " failed", t );
                }
                finally
                {
                    JobRegistry.getInstance().removeJob( job );
                }
            }
        }, "Job " + job.getKey() );
        thread.setDaemon( true );
        thread.setPriority( job.getPriority() );
        JobRegistry.getInstance().addJob( job, thread );
        thread.start();
    }

    /**
     * Interrupts the job's thread, which ends a sleep or wait so the job sees that it was
     * cancelled. A job that is not running is left alone.
     */
    public void interrupt( Transaction job )
    {
        Thread thread = JobRegistry.getInstance().getThread( job );
        if ( thread != null )
        {
            thread.interrupt();
        }
    }

    /**
     * Stops the job's thread at once: the job gets a ThreadDeath wherever it is. A job that is not
     * running is left alone.
     */
    @SuppressWarnings( "deprecation" )
    public void terminate( Transaction job )
    {
        Thread thread = JobRegistry.getInstance().getThread( job );
        if ( thread != null && thread != Thread.currentThread() )
        {
            Logger.info( "Terminating job " + job.getKey() );
            thread.stop();
        }
    }
}
