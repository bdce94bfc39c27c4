package diplomat.server;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helper: the server started once in this test JVM (its managers are singletons), with an
 * empty data folder and its request listener on a free port of this machine.
 */
public final class StartedServer
{
    private static ServerMain server;

    private StartedServer()
    {
    }

    public static synchronized ServerMain get() throws Exception
    {
        if ( server == null )
        {
            server = start( Files.createTempDirectory( "diplomat-test" ).toFile() );
        }
        return server;
    }

    /** Starts the server of this JVM in the data folder, its request listener on a free port. */
    public static ServerMain start( File dataDirectory ) throws Exception
    {
        ServerMain server = new ServerMain();
        server.start( dataDirectory, 0 );
        Thread listener = new Thread( server.getListener(), "Test listener" );
        listener.setDaemon( true );
        listener.start();
        return server;
    }
}
