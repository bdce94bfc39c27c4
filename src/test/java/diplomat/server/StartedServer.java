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
    private static File dataDirectory;

    private StartedServer()
    {
    }

    public static synchronized ServerMain get() throws Exception
    {
        if ( server == null )
        {
            dataDirectory = Files.createTempDirectory( "diplomat-test" ).toFile();
            server = new ServerMain();
            server.start( dataDirectory, 0 );
            Thread listener = new Thread( server.getListener(), "Test listener" );
            listener.setDaemon( true );
            listener.start();
        }
        return server;
    }

    /** The data folder of the started server. */
    public static File getDataDirectory() throws Exception
    {
        get();
        return dataDirectory;
    }
}
