/*
 * Builds the server in one fixed order, then runs the request listener's accept loop on the main
 * thread until a shutdown hook stops it. start keeps the listener and the job runner in fields
 * that stop later uses to take the server down, listener first. The static init calls all come
 * before any manager's instance is initialized or loaded, and the data folder is set before
 * anything opens a store.
 */
package diplomat.server;

import diplomat.common.ClientConnection;
import diplomat.common.KeyReference;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.job.JobHistoryManager;
import diplomat.server.log.Logger;
import diplomat.server.managers.ActivityManager;
import diplomat.server.managers.AuditTrailManager;
import diplomat.server.managers.CacheManager;
import diplomat.server.managers.CertificateManager;
import diplomat.server.managers.ConfigManager;
import diplomat.server.managers.ConnectionManager;
import diplomat.server.managers.OpenPgpKeyManager;
import diplomat.server.managers.PartnerManager;
import diplomat.server.managers.SshKeyManager;
import diplomat.server.managers.TransactionManager;
import diplomat.server.scheduler.ClockChangeMonitor;
import diplomat.server.scheduler.JobRunner;

import java.io.File;
import java.util.Iterator;

/**
 * Starts the server: the data folder, the licence manager, the managers and the datastore, the
 * audit store, the keys, certificates, partners and transactions, the job runner and the
 * schedules, the monitors, and the request listener; stops them in reverse on shutdown.
 * Usage: ServerMain [--data FOLDER] [--port PORT] (defaults: ./data and 7070).
 */
public class ServerMain
{
    private RequestListener listener;
    private JobRunner jobRunner;

    public static void main( String[] args ) throws Exception
    {
        File dataDirectory = new File( "data" );
        int port = 7070;
        // Arguments are read in pairs; unknown flags are skipped with their value and an odd last
        // argument is ignored, so "--port 8080 --data" gives port 8080 and leaves the folder at
        // data.
        for ( int i = 0; i + 1 < args.length; i += 2 )
        {
            if ( args[i].equals( "--data" ) )
            {
                dataDirectory = new File( args[i + 1] );
            }
            else if ( args[i].equals( "--port" ) )
            {
                // A port that is not a number throws NumberFormatException before anything starts.
                port = Integer.parseInt( args[i + 1] );
            }
        }
        final ServerMain server = new ServerMain();
        server.start( dataDirectory, port );
        // The hook is added only after start returns, so a failed start leaves no hook; once run,
        // it closes the socket and so ends the accept loop below.
        Runtime.getRuntime().addShutdownHook( new Thread( server::stop ) );
        server.listener.run();
    }

    /**
     * Starts everything but the accept loop, which the caller runs (see getListener).
     */
    public void start( File dataDirectory, int port ) throws Exception
    {
        // The folder must exist and be set before any store opens; setDataDirectory is also where
        // ServerPaths looks for a pre-v5.0 installation.
        dataDirectory.mkdirs();
        ServerPaths.setDataDirectory( dataDirectory.getAbsoluteFile() );
        CacheManager.getInstance();

        ActivityManager.initDependencies();
        AuditTrailManager.initManagers();
        CertificateManager.initServices();
        OpenPgpKeyManager.initManagers();
        PartnerManager.initDependencies();
        SshKeyManager.initDependencies();
        TransactionManager.initManagers();
        TransactionDatastore.initializeManagers();

        // The job history opens its Derby database in the home that the datastore sets.
        TransactionDatastore.getInstance().initialize();
        diplomat.server.job.JobScheduler.initializeManagers();
        ConfigManager.getInstance();
        AuditTrailManager.getInstance().initialize();

        ClientConnection system = ClientConnection.SYSTEM;
        OpenPgpKeyManager.getInstance().loadKeys( system );
        SshKeyManager.getInstance().upgradeKeys( system );
        CertificateManager.getInstance().initialize( system );
        PartnerManager.getInstance().initPartners();
        TransactionManager.getInstance().initialize( system );

        jobRunner = new JobRunner();
        // The job runner starts on its own background thread before the stored transactions are
        // scheduled.
        JobScheduler.getInstance().schedule( jobRunner );
        diplomat.server.job.JobScheduler jobs = diplomat.server.job.JobScheduler.getInstance();
        jobs.initializeJobStatuses();
        jobs.migrateToVersion4( true );
        jobs.migrateToVersion5( true );
        // Each stored transaction is scheduled again at startup; the raw iterator's elements are
        // cast to KeyReference.
        for ( Iterator i = TransactionManager.getInstance().getTransactions().iterator(); i.hasNext(); )
        {
            jobs.scheduleTransaction( (KeyReference)i.next() );
        }
        JobScheduler.getInstance().schedule( ClockChangeMonitor.getInstance() );
        ConnectionManager.getInstance();

        // The listener binds last, so clients cannot connect before the stores and jobs are ready;
        // if the port is taken, start throws with the other parts running and listener still null.
        listener = new RequestListener( port );
        Logger.info( "Server started with data folder " + dataDirectory.getAbsolutePath() );
    }

    public RequestListener getListener()
    {
        return listener;
    }

    public void stop()
    {
        // A null listener means start never finished or stop already ran, so a second call does
        // nothing.
        if ( listener == null )
        {
            return;
        }
        // The socket closes first so no new session starts while the schedulers, connections, job
        // history and datastore shut down in that order.
        listener.stop();
        listener = null;
        diplomat.server.job.JobScheduler.getInstance().shutdown();
        JobScheduler.getInstance().cancel( ClockChangeMonitor.getInstance() );
        JobScheduler.getInstance().cancel( jobRunner );
        ConnectionManager.getInstance().shutdown();
        JobHistoryManager.getInstance().shutdown();
        TransactionDatastore.getInstance().getDatastore().shutdown();
        Logger.info( "Server stopped" );
    }
}
