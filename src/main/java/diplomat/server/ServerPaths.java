package diplomat.server;

import java.io.File;

/**
 * The server's folders, all under one data folder that the start sets with setDataDirectory.
 * This server has no installation older than v5.0, so the legacy predicates answer false and
 * there is no legacy folder to name. A pre-v5.0 installation's XML store files, found in the data
 * folder before the datastore exists, are copied into the datastore on its first start.
 */
public class ServerPaths
{
    private static File dataDirectory = new File( "data" );

    /** The XML store files of a pre-v5.0 installation. */
    private static final String[] PRE_V50_FILES = { "configSettings.xml", "jobSuspension.xml", "keys.xml", "partners.xml",
            "sshKeys.xml", "sshCerts.xml", "transactions.xml", "users.xml" };

    /** Set by setDataDirectory, before the datastore is opened. */
    private static boolean preV50Data = false;

    private ServerPaths()
    {
    }

    /**
     * Must be called before anything opens a store: Derby takes its home from here once.
     */
    public static void setDataDirectory( File directory )
    {
        dataDirectory = directory.getAbsoluteFile();
        preV50Data = false;
        if ( !new File( dataDirectory, "derby/diplomatDb" ).exists() )
        {
            for ( int i = 0; i < PRE_V50_FILES.length; i++ )
            {
                preV50Data = preV50Data || new File( dataDirectory, PRE_V50_FILES[i] ).exists();
            }
        }
    }

    public static File getDataDirectory()
    {
        return dataDirectory;
    }

    public static File getTempDirectory()
    {
        return createdDirectory( "temp" );
    }

    public static File getDefaultBackupDirectory()
    {
        return new File( dataDirectory, "backup" );
    }

    public static File getCertificatesDirectory()
    {
        return new File( dataDirectory, "certificates" );
    }

    public static File getKeyStoreDirectory()
    {
        return new File( dataDirectory, "keystore" );
    }

    public static File getAuditXmlDir()
    {
        return new File( dataDirectory, "audit" );
    }

    public static File getLogDirectory()
    {
        return createdDirectory( "logs" );
    }

    public static boolean isLegacyAuditPresent()
    {
        return false;
    }

    public static boolean isLegacyAuditMoved()
    {
        return false;
    }

    public static File getLegacyAuditDir()
    {
        return null;
    }

    public static boolean isPreV50Upgrade()
    {
        return false;
    }

    public static File getPreV50DerbyDir()
    {
        return null;
    }

    public static boolean hasPreV50Data()
    {
        return preV50Data;
    }

    public static File getPreV50Directory()
    {
        return dataDirectory;
    }

    /**
     * Temporary files and logs are written at once by their callers, so these folders are made
     * when asked for.
     */
    private static File createdDirectory( String name )
    {
        File directory = new File( dataDirectory, name );
        directory.mkdirs();
        return directory;
    }
}
