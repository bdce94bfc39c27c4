package diplomat.server;

/**
 * Process-wide lock for the datastore's merge and restore: at most one of them runs at a time.
 */
public class DatastoreLock
{
    private static DatastoreLock instance = null;

    private String activity = null;

    private DatastoreLock()
    {
    }

    public static synchronized DatastoreLock getInstance()
    {
        if ( instance == null )
        {
            instance = new DatastoreLock();
        }
        return instance;
    }

    /**
     * Returns null when the merge may start, otherwise the reason why not.
     */
    public synchronized String beginMerge()
    {
        return begin( "merge" );
    }

    public synchronized void endMerge()
    {
        end( "merge" );
    }

    /**
     * Returns null when the restore may start, otherwise the reason why not.
     */
    public synchronized String beginRestore()
    {
        return begin( "restore" );
    }

    public synchronized void endRestore()
    {
        end( "restore" );
    }

    private String begin( String name )
    {
        if ( activity != null )
        {
            return "Cannot start a datastore " + name + " while a " + activity + " is in progress";
        }
        activity = name;
        return null;
    }

    private void end( String name )
    {
        if ( name.equals( activity ) )
        {
            activity = null;
        }
    }
}
