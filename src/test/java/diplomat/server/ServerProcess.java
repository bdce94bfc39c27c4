package diplomat.server;

import diplomat.common.ConnectRequest;
import diplomat.common.Request;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: the server started from its main class in a process of its own, on a free port of
 * 127.0.0.1, and a client session that writes Request objects to it.
 */
public class ServerProcess implements AutoCloseable
{
    private final Process process;
    private final int port;

    public ServerProcess( File dataDirectory ) throws Exception
    {
        try ( ServerSocket probe = new ServerSocket( 0 ) )
        {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
                "-cp", System.getProperty( "java.class.path" ), ServerMain.class.getName(),
                "--data", dataDirectory.getPath(), "--port", Integer.toString( port ) )
                .redirectErrorStream( true ).redirectOutput( new File( dataDirectory.getParentFile(), dataDirectory.getName() + ".log" ) )
                .start();
        long deadline = System.currentTimeMillis() + 60000;
        while ( true )
        {
            try ( Socket socket = new Socket( "127.0.0.1", port ) )
            {
                return;
            }
            catch ( IOException e )
            {
                if ( !process.isAlive() || System.currentTimeMillis() > deadline )
                {
                    throw new IllegalStateException( "Server did not start", e );
                }
                Thread.sleep( 200 );
            }
        }
    }

    /** A new session, signed in and registered as the given user. */
    public Session connect( String user, String password ) throws Exception
    {
        return new Session( port ).signIn( user, password );
    }

    /** A new session that has not signed in. */
    public Session open() throws Exception
    {
        return new Session( port );
    }

    @Override
    public void close() throws Exception
    {
        process.destroy();
        process.waitFor();
    }

    /** A client session with the server listening on the port of 127.0.0.1. */
    public static class Session implements AutoCloseable
    {
        private final int port;
        private final Socket socket;
        private final ObjectOutputStream out;
        private final ObjectInputStream in;

        public Session( int port ) throws IOException
        {
            this.port = port;
            socket = new Socket( "127.0.0.1", port );
            out = new ObjectOutputStream( socket.getOutputStream() );
            out.flush();
            in = new ObjectInputStream( socket.getInputStream() );
        }

        /** Signs in and registers as the given user. */
        public Session signIn( String user, String password ) throws Exception
        {
            send( new ConnectRequest( 0, "127.0.0.1", port, user, password == null ? null : password.toCharArray() ) );
            send( new ConnectRequest( 1, "127.0.0.1", port, user, null ) );
            return this;
        }

        /** Sends the request; returns its result, or throws the ServerException the server answered. */
        public Object send( Request request ) throws Exception
        {
            out.writeObject( request );
            out.flush();
            Object answer = in.readObject();
            if ( answer instanceof RuntimeException )
            {
                throw (RuntimeException)answer;
            }
            return answer;
        }

        @Override
        public void close() throws IOException
        {
            socket.close();
        }
    }
}
