/*
 * Keeps one shared, lazily loaded copy of the server configuration record and serves its settings.
 * Getters read the cached copy, which is fetched from the datastore on first use. Each setter
 * changes the cached copy, writes the whole record back and logs which client changed which
 * setting. The instance lock serializes loading, changes and write-backs. applyConfiguration
 * clears the cache so the next read fetches the record again, and restoreConfiguration swaps in a
 * record from a backup.
 */
package diplomat.server.managers;

import diplomat.common.ArchiveSettings;
import diplomat.common.BackupSettings;
import diplomat.common.ClientConnection;
import diplomat.common.FeatureFlag;
import diplomat.common.FileCertificateStore;
import diplomat.common.PagingConfig;
import diplomat.common.PortRange;
import diplomat.common.ServerException;
import diplomat.model.CryptoConfig;
import diplomat.model.KeyDefaults;
import diplomat.model.PortSettings;
import diplomat.model.ServerSettings;
import diplomat.model.TransactionDefaults;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The server settings. They are kept in the datastore's configuration record (a
 * FileCertificateStore), read on first use and written back on every change, so they survive a
 * restart.
 */
public class ConfigManager
{
    /**
     * Created on first getInstance call; the constructor does no work, so creating it never
     * touches the datastore.
     */
    private static ConfigManager instance = null;

    /**
     * Cached record; null means not yet read, or cleared by applyConfiguration so the next
     * getConfiguration fetches it again.
     */
    private FileCertificateStore config = null;

    private ConfigManager()
    {
    }

    public static synchronized ConfigManager getInstance()
    {
        // Checked under the class lock, so concurrent first calls still share one instance.
        if ( instance == null )
        {
            instance = new ConfigManager();
        }
        return instance;
    }

    // The whole record

    /**
     * The configuration record as last read from or written to the datastore.
     */
    public synchronized FileCertificateStore getConfiguration()
    {
        // Only the first call after start-up or after a clear goes to the datastore; later calls
        // return the same object until it is replaced or cleared.
        if ( config == null )
        {
            config = getDatastore().getServerConfig();
        }
        return config;
    }

    public FileCertificateStore getSettings()
    {
        // Same object as getConfiguration, so changes made through it show in every other getter.
        return getConfiguration();
    }

    public FileCertificateStore getServerConfig()
    {
        return getConfiguration();
    }

    public FileCertificateStore getNotificationSettings()
    {
        return getConfiguration();
    }

    /**
     * Replaces the stored record with one from a backup, keeping this server's cache folder.
     * Returns null when there is nothing to restore, "" when it was restored, otherwise the error.
     */
    public synchronized String restoreConfiguration( FileCertificateStore restored, ClientConnection client )
    {
        if ( restored == null )
        {
            return null;
        }
        try
        {
            // Stamps the restored record with this server's current cache folder before it is
            // stored, so the folder from the backup is not put into effect.
            restored.setCacheDirectory( CacheManager.getInstance().getCacheDirectory() );
            // Removes the record now in use; getConfiguration first reads it from the datastore if
            // the cache is empty.
            getDatastore().delete( getConfiguration() );
            getDatastore().insert( restored );
            // The cache is switched only after both datastore calls have returned without an
            // exception.
            config = restored;
            Logger.info( "Configuration restored by " + client.toString() );
            // An empty string means success; callers must tell it apart from the null returned for
            // a missing record.
            return "";
        }
        catch ( ServerException e )
        {
            Logger.error( "Error restoring configuration", e );
            // ServerException is caught here and turned into the returned message rather than
            // thrown.
            return "Error restoring configuration: " + e.getMessage();
        }
    }

    /**
     * Reads the record again and puts its audit settings into effect (only where the licence
     * grants the audit trail). Returns whether the audit store was reopened.
     */
    public Object applyConfiguration( ClientConnection client )
    {
        synchronized ( this )
        {
            // Only the clearing is done under the lock; the reload happens lazily on the next
            // getConfiguration call.
            config = null;
        }
        boolean reopened = false;
        if ( CacheManager.getInstance().isEnabled( FeatureFlag.AUDIT_TRAIL ) )
        {
            // getArchiveSettings reloads the record from the datastore because the cache was just
            // cleared; archiving is passed as false.
            reopened = AuditTrailManager.getInstance().reinitialize( getArchiveSettings(), false );
        }
        Logger.info( "Configuration applied by " + client.toString() );
        // false both when the audit trail feature is off and when reinitialize reports no reopen.
        return Boolean.valueOf( reopened );
    }

    // Settings objects

    public ArchiveSettings getArchiveSettings()
    {
        return getConfiguration().getArchiveSettings();
    }

    public ArchiveSettings getAuditSettings()
    {
        return getArchiveSettings();
    }

    /**
     * Stores new audit settings; with reinitialize the audit store is reopened with them (only
     * where the licence grants the audit trail).
     */
    public void save( ArchiveSettings settings, boolean reinitialize, boolean archiving, ClientConnection client ) throws ServerException, IOException
    {
        synchronized ( this )
        {
            // Changes the cached record in place; store then writes the whole record, not just
            // these settings.
            getConfiguration().setArchiveSettings( settings );
            store( "audit archive settings", client );
        }
        // The audit store is reopened outside the lock, so other configuration calls are not held
        // up while it reopens.
        if ( reinitialize && CacheManager.getInstance().isEnabled( FeatureFlag.AUDIT_TRAIL ) )
        {
            AuditTrailManager.getInstance().reinitialize( settings, archiving );
        }
    }

    public BackupSettings getBackupSettings()
    {
        return getConfiguration().getBackupSettings();
    }

    public PortSettings getPortSettings()
    {
        return getConfiguration().getPortSettings();
    }

    public PortRange getPortRange()
    {
        return getConfiguration().getPortRange();
    }

    public CryptoConfig getCryptoConfig()
    {
        return getConfiguration().getCryptoConfig();
    }

    public PagingConfig getPagingConfig()
    {
        return getConfiguration().getPagingConfig();
    }

    public ServerSettings getServerSettings()
    {
        return getConfiguration().getServerSettings();
    }

    public KeyDefaults getKeyDefaults()
    {
        return getConfiguration().getKeyDefaults();
    }

    public TransactionDefaults getTransactionDefaults()
    {
        return getConfiguration().getTransactionDefaults();
    }

    // The thirteen settings of ConfigurationSettingsExecutor

    public boolean getLoggingOn()
    {
        // Like the other getters, not synchronized itself, but it reaches the record through the
        // synchronized getConfiguration.
        return getConfiguration().isLoggingOn();
    }

    public synchronized void setLoggingOn( boolean on, ClientConnection client ) throws IOException
    {
        getConfiguration().setLoggingOn( on );
        store( "logging on", client );
    }

    public String getLogPath()
    {
        return getConfiguration().getLogPath();
    }

    /**
     * With create set, a missing log folder is made; without it, the folder must exist.
     */
    public synchronized void setLogPath( String path, boolean create, ClientConnection client ) throws IOException
    {
        // A relative path is resolved against the process's working folder; for example "logs" is
        // stored as its absolute form.
        File folder = new File( path );
        // Also false when the path names an existing plain file; mkdirs then fails and the "Cannot
        // create" error is thrown.
        if ( !folder.isDirectory() )
        {
            if ( !create )
            {
                throw new IOException( "Log folder does not exist: " + folder.getAbsolutePath() );
            }
            if ( !folder.mkdirs() )
            {
                throw new IOException( "Cannot create log folder: " + folder.getAbsolutePath() );
            }
        }
        // The absolute form is stored, so the setting does not depend on the working folder.
        getConfiguration().setLogPath( folder.getAbsolutePath() );
        store( "log path", client );
    }

    public int getPercentPrune()
    {
        return getConfiguration().getPercentPrune();
    }

    public synchronized void setPercentPrune( int percent, ClientConnection client ) throws IOException
    {
        // Both ends are allowed: 0 and 100 pass, while -1 or 101 throw.
        if ( ( percent < 0 ) || ( percent > 100 ) )
        {
            // ServerException is thrown without being declared, so it is unchecked and reaches the
            // caller as is.
            throw new ServerException( "Log pruning percentage must be from 0 to 100: " + percent );
        }
        getConfiguration().setPercentPrune( percent );
        store( "log pruning percentage", client );
    }

    public int getDaysPrune()
    {
        return getConfiguration().getDaysPrune();
    }

    public synchronized void setDaysPrune( int days, ClientConnection client ) throws IOException
    {
        // Zero is accepted; only negative counts are refused.
        if ( days < 0 )
        {
            throw new ServerException( "Log pruning days cannot be negative: " + days );
        }
        getConfiguration().setDaysPrune( days );
        store( "log pruning days", client );
    }

    public int getSshPort()
    {
        return getConfiguration().getSshPort();
    }

    public synchronized void setSshPort( int port, ClientConnection client ) throws IOException
    {
        // checkPort runs before the setter, so an out-of-range port leaves the record unchanged
        // and nothing is stored.
        getConfiguration().setSshPort( checkPort( port ) );
        store( "SSH port", client );
    }

    public int getExternalHttpsPort()
    {
        return getConfiguration().getExternalHttpsPort();
    }

    public synchronized void setExternalHttpsPort( int port, ClientConnection client ) throws IOException
    {
        getConfiguration().setExternalHttpsPort( checkPort( port ) );
        store( "external HTTPS port", client );
    }

    public int getInternalHttpsPort()
    {
        return getConfiguration().getInternalHttpsPort();
    }

    public synchronized void setInternalHttpsPort( int port, ClientConnection client ) throws IOException
    {
        getConfiguration().setInternalHttpsPort( checkPort( port ) );
        store( "internal HTTPS port", client );
    }

    public int getFtpPort()
    {
        return getConfiguration().getFtpPort();
    }

    public synchronized void setFtpPort( int port, ClientConnection client ) throws IOException
    {
        getConfiguration().setFtpPort( checkPort( port ) );
        store( "FTP port", client );
    }

    public int getHttpPort()
    {
        return getConfiguration().getHttpPort();
    }

    public synchronized void setHttpPort( int port, ClientConnection client ) throws IOException
    {
        getConfiguration().setHttpPort( checkPort( port ) );
        store( "HTTP port", client );
    }

    public String getAdministratorUser()
    {
        return getConfiguration().getAdministratorUser();
    }

    public synchronized void setAdministratorUser( String user, ClientConnection client ) throws IOException
    {
        getConfiguration().setAdministratorUser( user );
        store( "administrator user", client );
    }

    public String getAdministratorEmail()
    {
        return getConfiguration().getAdministratorEmail();
    }

    public synchronized void setAdministratorEmail( String email, ClientConnection client ) throws IOException
    {
        getConfiguration().setAdministratorEmail( email );
        store( "administrator e-mail", client );
    }

    /**
     * Whether signing in needs a user name (a known administrator user).
     */
    public boolean getAdministratorUserRequired()
    {
        return getConfiguration().isAdministratorUserRequired();
    }

    public synchronized void setAdministratorUserRequired( boolean required, ClientConnection client ) throws IOException
    {
        getConfiguration().setAdministratorUserRequired( required );
        store( "administrator user required", client );
    }

    /**
     * Whether signing in needs the user's password.
     */
    public boolean getAdministratorPasswordRequired()
    {
        return getConfiguration().isAdministratorPasswordRequired();
    }

    public synchronized void setAdministratorPasswordRequired( boolean required, ClientConnection client ) throws IOException
    {
        getConfiguration().setAdministratorPasswordRequired( required );
        store( "administrator password required", client );
    }

    // Private

    private TransactionStore getDatastore()
    {
        // Looked up on every call rather than kept in a field.
        return TransactionDatastore.getInstance().getDatastore();
    }

    /**
     * Writes the record back to the datastore.
     */
    private void store( String setting, ClientConnection client )
    {
        // Every caller holds the instance lock, so no other thread can change or replace the
        // record during the write. getConfiguration returns the copy the caller has just changed.
        getDatastore().setServerConfig( getConfiguration() );
        // Calls client.toString(), so every setter needs a client to log against.
        Logger.info( "Configuration setting \"" + setting + "\" changed by " + client.toString() );
    }

    private static int checkPort( int port )
    {
        // The range includes 0 and 65535; for example 65536 throws and 8443 is returned unchanged.
        if ( ( port < 0 ) || ( port > 65535 ) )
        {
            throw new ServerException( "Port must be from 0 to 65535: " + port );
        }
        return port;
    }
}
