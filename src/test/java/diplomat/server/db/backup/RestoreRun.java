package diplomat.server.db.backup;

import diplomat.common.ClientConnection;
import diplomat.server.ServerMain;
import diplomat.server.ServerProcess;
import diplomat.server.StartedServer;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.managers.PartnerManager;
import diplomat.server.managers.UserDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Run by BackupRestoreTest in a process of its own, since a restore replaces the whole datastore:
 * starts the server in a data folder that holds only pre-v5.0 XML store files, restores the given snapshots into it and writes what
 * happened to a properties file. Arguments: data folder, plain snapshot, encrypted snapshot, its
 * key, a snapshot holding a key, the result file.
 */
public class RestoreRun
{
    public static void main( String[] args ) throws Exception
    {
        File data = new File( args[0] );
        File plain = new File( args[1] );
        File encrypted = new File( args[2] );
        Properties result = new Properties();
        ServerMain server = StartedServer.start( data );
        TransactionDatastore datastore = TransactionDatastore.getInstance();
        ClientConnection system = ClientConnection.SYSTEM;
        // The data folder held the XML store files of a pre-v5.0 installation.
        result.put( "preV50", Boolean.toString( PartnerManager.getInstance().getPartner( "preV50Partner" ) != null
                && UserDataManager.getInstance().findUser( "preV50User" ) != null ) );

        result.put( "noKey", outcome( () -> datastore.restore( encrypted, true, null, false, system ) ) );
        result.put( "wrongKey", outcome( () -> datastore.restore( encrypted, true, "wrong".toCharArray(), false, system ) ) );
        result.put( "rightKey", outcome( () -> datastore.restore( encrypted, true, args[3].toCharArray(), false, system ) ) );
        result.put( "plain", outcome( () -> datastore.restore( plain, true, null, false, system ) ) );
        result.put( "again", datastore.backup( data.getPath(), "again.xml", true, null, system ) );

        // No licence: a snapshot with keys is neither restored nor merged.
        File keys = new File( args[4] );
        result.put( "keys", outcome( () -> datastore.restore( keys, false, null, false, system ) ) );
        result.put( "mergeKeys", outcome( () -> { datastore.merge( keys, null, null, false, false, false, system ); return null; } ) );

        // A second session: the restore must be refused while it is connected.
        try ( ServerProcess.Session session = new ServerProcess.Session( server.getListener().getPort() ).signIn( "other", null ) )
        {
            result.put( "connected", outcome( () -> datastore.restore( plain, true, null, false, system ) ) );
        }

        // The safety backup before a merge.
        diplomat.server.job.JobScheduler.getInstance().suspendDatabaseMergeWithBackup( system, true );
        result.put( "safetyBackups", Integer.toString( datastore.getBackupDirectory().list().length ) );

        try ( FileOutputStream out = new FileOutputStream( args[5] ) )
        {
            result.store( out, null );
        }
        System.exit( 0 );
    }

    private interface Action
    {
        Object run() throws Exception;
    }

    /** "ok", or the class and message of the exception the action threw. */
    private static String outcome( Action action )
    {
        try
        {
            action.run();
            return "ok";
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
}
