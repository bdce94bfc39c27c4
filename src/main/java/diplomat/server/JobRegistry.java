package diplomat.server;

import diplomat.server.job.Transaction;

import java.util.Hashtable;
import java.util.Map;

/**
 * The transaction jobs that have been started and have not yet ended, each with the thread it runs on.
 */
public class JobRegistry
{
    private static JobRegistry instance = null;

    private final Map<Transaction, Thread> jobs = new Hashtable<Transaction, Thread>();

    private JobRegistry()
    {
    }

    public static synchronized JobRegistry getInstance()
    {
        if ( instance == null )
        {
            instance = new JobRegistry();
        }
        return instance;
    }

    /**
     * Records a job that is about to start on the given thread.
     */
    public void addJob( Transaction job, Thread thread )
    {
        jobs.put( job, thread );
    }

    /**
     * Forgets a job that has ended. A job that is not registered is ignored.
     */
    public void removeJob( Transaction job )
    {
        jobs.remove( job );
    }

    /**
     * The thread a registered job runs on, or null when the job is not registered.
     */
    public Thread getThread( Transaction job )
    {
        return jobs.get( job );
    }
}
