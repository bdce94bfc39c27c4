package diplomat.server.managers;

import diplomat.common.ClientConnection;
import diplomat.common.FeatureFlag;
import diplomat.common.errors.LimitReachedException;
import diplomat.common.exceptions.KeyLimitException;
import diplomat.common.license.LicenseText;
import diplomat.server.ServerPaths;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The licence, the feature flags and limits it grants, and the caches of the key records.
 * No licence format or verification key is known to this server, so no licence ever validates:
 * an installed licence file can be read back and shown, and it is reported invalid. Without a
 * valid licence every feature is off, no key may be added, and one administrator may connect.
 */
public class CacheManager
{
    private static CacheManager instance = null;

    /** The name an installed licence is written under; installing again replaces it. */
    private static final String LICENSE_FILE_NAME = "diplomat.lic";
    /** Without a licence one administrator may still connect, to install one. */
    private static final int UNLICENSED_CONNECTIONS = 1;

    private boolean licenseEnabled = true;
    private List pgpKeyCache = null;
    private List sshKeyCache = null;

    private CacheManager()
    {
    }

    public static synchronized CacheManager getInstance()
    {
        if ( instance == null )
        {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * The folder of the licence files. It does not depend on the configuration, which is created
     * with it on the first start.
     */
    public File getCacheDirectory()
    {
        File directory = new File( ServerPaths.getDataDirectory(), "cache" );
        directory.mkdirs();
        return directory;
    }

    // Licence

    public boolean isLicenseValid()
    {
        return false;
    }

    public boolean isLicensed()
    {
        return licenseEnabled && isLicenseValid();
    }

    /**
     * Whether the licence lets scheduled jobs operate.
     */
    public boolean isOperational()
    {
        return isLicensed();
    }

    public boolean isPreviewLicense()
    {
        return false;
    }

    /**
     * Returns whether a licence is in force afterwards, which needs a valid one.
     */
    public synchronized boolean setLicenseEnabled( boolean enabled )
    {
        licenseEnabled = enabled;
        Logger.info( "License " + ( enabled ? "enabled" : "disabled" ) + "; license in force: " + isLicensed() );
        return isLicensed();
    }

    public int getLicenseCount()
    {
        return getLicenseFiles().length;
    }

    /**
     * The contents of the installed licence file, or null when none is installed.
     */
    public Serializable getLicense()
    {
        File[] files = getLicenseFiles();
        if ( files.length == 0 )
        {
            return null;
        }
        try
        {
            return Files.readAllBytes( files[0].toPath() );
        }
        catch ( IOException e )
        {
            Logger.error( "Cannot read license file " + files[0].getAbsolutePath(), e );
            return null;
        }
    }

    /**
     * The installed licence as text, or null when none is installed.
     */
    public LicenseText getLicenseText()
    {
        byte[] data = (byte[])getLicense();
        return ( data == null ) ? null : new LicenseText( new String( data, StandardCharsets.UTF_8 ) );
    }

    /**
     * Installs the licence file, replacing the installed one, and returns whether it is valid.
     */
    public synchronized Serializable updateLicense( byte[] data, ClientConnection client ) throws IOException
    {
        if ( data == null )
        {
            throw new IOException( "No license data" );
        }
        File file = new File( getCacheDirectory(), LICENSE_FILE_NAME );
        Files.write( file.toPath(), data );
        Logger.info( "License installed in " + file.getAbsolutePath() + " by " + client.toString() + "; valid: " + isLicenseValid() );
        return Boolean.valueOf( isLicenseValid() );
    }

    private File[] getLicenseFiles()
    {
        File[] files = getCacheDirectory().listFiles( new LicenseFileFilter( this ) );
        if ( files == null )
        {
            return new File[0];
        }
        Arrays.sort( files );
        return files;
    }

    // Features and limits granted by the licence

    public boolean isEnabled( FeatureFlag feature )
    {
        return isLicensed();
    }

    public boolean isFeatureEnabled( FeatureFlag feature )
    {
        return isEnabled( feature );
    }

    public int getMaxConnections()
    {
        return UNLICENSED_CONNECTIONS;
    }

    public boolean isUnlimited()
    {
        return false;
    }

    public int getMaxKeys()
    {
        return 0;
    }

    public boolean allowsKeyCount( int count )
    {
        return count <= getMaxKeys();
    }

    /**
     * Throws unless keys may be added.
     */
    public void verify() throws KeyLimitException
    {
        checkLimit( 1 );
    }

    /**
     * Throws unless one more SSH key may be added.
     */
    public void checkCapacity() throws KeyLimitException
    {
        checkLimit( 1 );
    }

    public void checkKeyLimit( int additionalKeys ) throws KeyLimitException
    {
        checkLimit( additionalKeys );
    }

    /**
     * Throws when adding the given number of keys is more than the licence allows.
     */
    public void checkLimit( int additionalKeys ) throws KeyLimitException
    {
        if ( !allowsKeyCount( additionalKeys ) )
        {
            throw new KeyLimitException( "The current license allows no more keys (maximum " + getMaxKeys() + ")" );
        }
    }

    /**
     * Throws when the cloud servers (distinct partner authentication keys) already in use leave
     * no room for another.
     */
    public void checkCapacity( int serversInUse ) throws LimitReachedException
    {
        if ( serversInUse >= getMaxKeys() )
        {
            throw new LimitReachedException( "The current license allows no more cloud servers (maximum " + getMaxKeys() + ")" );
        }
    }

    // Key caches: the key records as the datastore held them at the last reload

    /**
     * Reads the key and SSH key records from the datastore into the caches.
     */
    public synchronized void reload()
    {
        TransactionStore store = TransactionDatastore.getInstance().getDatastore();
        pgpKeyCache = store.getPgpKeys();
        sshKeyCache = store.getSshKeys();
    }

    public synchronized int getCacheCount()
    {
        return ( pgpKeyCache == null ) ? 0 : pgpKeyCache.size();
    }

    public synchronized void clearCache()
    {
        pgpKeyCache = null;
    }

    public synchronized int getSshCacheCount()
    {
        return ( sshKeyCache == null ) ? 0 : sshKeyCache.size();
    }

    public synchronized void clearSshCache()
    {
        sshKeyCache = null;
    }

    /**
     * The certificates are not cached, so there is nothing to clear.
     */
    public void clearSslCache()
    {
    }
}
