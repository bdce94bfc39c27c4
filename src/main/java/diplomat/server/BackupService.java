package diplomat.server;

import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.server.db.keys.TransactionDatastore;

/**
 * Takes the safety backup of the server state before a datastore merge.
 */
public class BackupService
{
    private static BackupService instance = null;

    private BackupService()
    {
    }

    public static synchronized BackupService getInstance()
    {
        if ( instance == null )
        {
            instance = new BackupService();
        }
        return instance;
    }

    /**
     * Flushes the server state to disk, then writes a full snapshot of the datastore to the
     * backup directory under a generated name, encrypted when the backup settings say so.
     * A failure is raised as an alert (and logged), so the caller's merge goes on.
     */
    public void backup( ServerState state )
    {
        try
        {
            state.flush();
            TransactionDatastore.getInstance().backup( null, null, false, null, ClientConnection.SYSTEM );
        }
        catch ( ServerException e )
        {
            AlertManager.getInstance().addAlert( "The server state could not be backed up before the merge", e );
        }
    }
}
