package diplomat.server.managers;

import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.UserRef;
import diplomat.model.errors.InvalidPasswordException;
import diplomat.server.JobScheduler;
import diplomat.server.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Administrator sessions: signing in, registering the session with the heartbeat monitor, and
 * listing and disconnecting the sessions. The monitor is created and started with this manager,
 * so the licence manager must be ready first.
 */
public class ConnectionManager
{
    private static ConnectionManager instance = null;

    private final ConnectionMonitor monitor;

    private ConnectionManager()
    {
        monitor = new ConnectionMonitor();
        JobScheduler.getInstance().schedule( monitor );
    }

    public static synchronized ConnectionManager getInstance()
    {
        if ( instance == null )
        {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Checks the sign-in against the settings and the administrator users and returns the
     * session it opens. When no user is required anyone may sign in; otherwise the user must
     * exist and not be locked, and its password must match when passwords are required.
     */
    public Serializable connect( String host, int port, String username, char[] password ) throws ServerException
    {
        ConfigManager config = ConfigManager.getInstance();
        String name = ( username == null ) ? "" : username;
        if ( config.getAdministratorUserRequired() )
        {
            UserRef user = UserDataManager.getInstance().findUser( name );
            if ( user == null )
            {
                Logger.error( "Sign-in refused for unknown user " + name + " from " + host );
                throw new ServerException( "Unknown user: " + name );
            }
            if ( user.isLocked() )
            {
                Logger.error( "Sign-in refused for locked user " + name + " from " + host );
                throw new ServerException( "User " + name + " is locked" );
            }
            if ( config.getAdministratorPasswordRequired() && !UserDataManager.getInstance().isPassword( user, password ) )
            {
                Logger.error( "Sign-in refused for user " + name + " from " + host + ": wrong password" );
                throw new InvalidPasswordException( "Invalid password for user " + name );
            }
        }
        Logger.info( "User " + name + " signed in from " + host + ":" + Integer.toString( port ) );
        return new ClientConnection( name, host );
    }

    /**
     * Adds the session to the monitor under its user, replacing that user's earlier session.
     * Refused when the connection cap is reached.
     */
    public void registerClient( ClientConnection client, String host )
    {
        monitor.addConnection( client, client.getUserName() );
        Logger.info( "Session of " + client.toString() + " registered from " + host );
    }

    /**
     * A copy of the sessions now registered.
     */
    public List getSessions()
    {
        List sessions = monitor.getConnections();
        synchronized ( sessions )
        {
            return new ArrayList( sessions );
        }
    }

    /**
     * Whether the session is still registered: not dropped by the heartbeat, replaced by a newer
     * session of its user, or disconnected.
     */
    public boolean isConnected( ClientConnection client ) throws ServerException
    {
        return monitor.isConnected( client );
    }

    /**
     * Marks the session active for the heartbeat's current sweep.
     */
    public void markActive( ClientConnection client ) throws ServerException
    {
        monitor.markActive( client );
    }

    /**
     * Removes the session; its next request is refused.
     */
    public void disconnect( ClientConnection client, String reason ) throws ServerException
    {
        monitor.removeConnection( client );
        Logger.info( "Session of " + client.toString() + " disconnected" + ( ( reason == null ) ? "" : ": " + reason ) );
    }

    /**
     * Stops the heartbeat monitor.
     */
    public void shutdown()
    {
        JobScheduler.getInstance().cancel( monitor );
    }
}
