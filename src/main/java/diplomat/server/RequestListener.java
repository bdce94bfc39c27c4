/*
 * Accepts TCP sessions and runs each on its own daemon thread, where serialized requests are read
 * one at a time and routed by their exact class to an executor registered in the constructor.
 * Every request but a ConnectRequest needs a session client that the ConnectionManager still
 * counts as connected. Answers and ServerExceptions go back on the same stream, and a session that
 * ends disconnects its client if it is still connected. stop closes the server socket, which ends
 * the accept loop in run.
 */
package diplomat.server;

import diplomat.common.AuditTrailRequest;
import diplomat.common.ClientConnection;
import diplomat.common.ConfigurationSettingsRequest;
import diplomat.common.ConnectRequest;
import diplomat.common.KeyRequest;
import diplomat.common.LicenseRequest;
import diplomat.common.PartnerRequest;
import diplomat.common.RemoteFileSystemRequest;
import diplomat.common.Request;
import diplomat.common.ServerException;
import diplomat.common.SshKeyRequest;
import diplomat.common.SslCertificateRequest;
import diplomat.common.TransactionRequest;
import diplomat.common.UserRequest;
import diplomat.server.log.Logger;
import diplomat.server.managers.AuditTrailExecutor;
import diplomat.server.managers.ConfigurationSettingsExecutor;
import diplomat.server.managers.ConnectExecutor;
import diplomat.server.managers.ConnectionManager;
import diplomat.server.managers.KeyExecutor;
import diplomat.server.managers.LicenseExecutor;
import diplomat.server.managers.PartnerExecutor;
import diplomat.server.managers.RemoteFileSystemExecutor;
import diplomat.server.managers.SshKeyExecutor;
import diplomat.server.managers.SslCertificateExecutor;
import diplomat.server.managers.TransactionExecutor;
import diplomat.server.managers.UserExecutor;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

/**
 * Takes requests over TCP. One socket is one session: the client writes serialized Request
 * objects and reads back, for each, the Serializable result (null included) or the
 * ServerException. The session's ClientConnection is the one that a ConnectRequest of type 0
 * returns; the session must then register it (ConnectRequest type 1) before any other request.
 */
public class RequestListener implements Runnable
{
    private final ServerSocket serverSocket;
    /**
     * Keyed by request class and read with the request's getClass, so a subclass of a registered
     * request type finds no executor and is refused.
     */
    private final Map executors = new Hashtable();

    public RequestListener( int port ) throws IOException
    {
        // Binds at once, so a port in use fails the constructor with an IOException.
        serverSocket = new ServerSocket( port );
        executors.put( AuditTrailRequest.class, new AuditTrailExecutor() );
        executors.put( ConfigurationSettingsRequest.class, new ConfigurationSettingsExecutor() );
        executors.put( ConnectRequest.class, new ConnectExecutor() );
        executors.put( KeyRequest.class, new KeyExecutor() );
        executors.put( LicenseRequest.class, new LicenseExecutor() );
        executors.put( PartnerRequest.class, new PartnerExecutor() );
        executors.put( RemoteFileSystemRequest.class, new RemoteFileSystemExecutor() );
        executors.put( SshKeyRequest.class, new SshKeyExecutor() );
        executors.put( SslCertificateRequest.class, new SslCertificateExecutor() );
        executors.put( TransactionRequest.class, new TransactionExecutor() );
        executors.put( UserRequest.class, new UserExecutor() );
    }

    public int getPort()
    {
        // The port actually bound, which differs from the constructor's argument when that was 0
        // and the system chose a free one.
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts sessions until stop closes the socket.
     */
    @Override
    public void run()
    {
        Logger.info( "Listening for requests on port " + Integer.toString( getPort() ) );
        while ( !serverSocket.isClosed() )
        {
            try
            {
                final Socket socket = serverSocket.accept();
                Thread session = new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        serve( socket );
                    }
                }, "Session " + socket.getRemoteSocketAddress() );
                session.setDaemon( true );
                session.start();
            }
            catch ( IOException e )
            {
                // stop closes the socket, which makes accept throw; that expected exception is not
                // logged, and the loop condition then ends the loop.
                if ( !serverSocket.isClosed() )
                {
                    Logger.error( "Could not accept a session", e );
                }
            }
        }
    }

    public void stop()
    {
        IoUtil.close( serverSocket );
    }

    private void serve( Socket socket )
    {
        ClientConnection client = null;
        try
        {
            // The output stream is made and its header flushed before the input stream opens,
            // because ObjectInputStream's constructor blocks until it reads the peer's header; if
            // both ends opened input first, they would wait on each other.
            ObjectOutputStream out = new ObjectOutputStream( socket.getOutputStream() );
            out.flush();
            ObjectInputStream in = new ObjectInputStream( socket.getInputStream() );
            while ( true )
            {
                Object answer;
                try
                {
                    Object request = in.readObject();
                    answer = dispatch( request, client );
                    // Any executor answer that is a ClientConnection becomes the session's client,
                    // such as the one a ConnectRequest of type 0 returns; later requests are
                    // checked against it.
                    if ( answer instanceof ClientConnection )
                    {
                        client = (ClientConnection)answer;
                    }
                }
                catch ( ServerException e )
                {
                    answer = e;
                }
                catch ( ClassNotFoundException e )
                {
                    // A request whose class cannot be loaded here gets an error answer, and the
                    // session goes on reading.
                    answer = new ServerException( "Unknown request class", e );
                }
                out.writeObject( answer );
                out.flush();
                // reset clears the stream's table of objects already written, so an object sent
                // again goes with its current state rather than as a back-reference, and the table
                // does not grow over the session.
                out.reset();
            }
        }
        catch ( EOFException e )
        {
            // The client closed the session.
        }
        catch ( IOException e )
        {
            Logger.warn( "Session ended: " + e.getMessage() );
        }
        finally
        {
            IoUtil.close( socket );
            // The client is disconnected here only if no request already disconnected it.
            if ( client != null && ConnectionManager.getInstance().isConnected( client ) )
            {
                ConnectionManager.getInstance().disconnect( client, "session closed" );
            }
        }
    }

    private Serializable dispatch( Object request, ClientConnection client )
    {
        // A null request skips the lookup and, like an unregistered class, is answered with "Not a
        // request".
        RequestExecutor executor = ( request == null ) ? null : (RequestExecutor)executors.get( request.getClass() );
        if ( executor == null )
        {
            throw new ServerException( "Not a request: " + request );
        }
        if ( !( request instanceof ConnectRequest ) )
        {
            // ConnectRequests pass without a connected client, as they are how a session gets one;
            // any other request also marks its client active.
            if ( client == null || !ConnectionManager.getInstance().isConnected( client ) )
            {
                throw new ServerException( "Not connected: connect and register the session first" );
            }
            ConnectionManager.getInstance().markActive( client );
        }
        try
        {
            return executor.execute( (Request)request, client );
        }
        catch ( ServerException e )
        {
            // ServerExceptions reach the client as thrown; any other Throwable, Errors included,
            // is logged and sent as a generic ServerException that keeps it as the cause.
            throw e;
        }
        catch ( Throwable t )
        {
            Logger.error( "Request failed", t );
            throw new ServerException( "Server error - check log for details", t );
        }
    }
}
