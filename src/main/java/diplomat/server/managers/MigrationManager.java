package diplomat.server.managers;

import java.util.Collections;
import java.util.Map;

/**
 * Data carried over from an earlier installation for upgrading transactions. This server has no
 * earlier installation, so there is nothing to migrate.
 */
public class MigrationManager
{
    private static MigrationManager instance = null;

    private MigrationManager()
    {
    }

    public static synchronized MigrationManager getInstance()
    {
        if ( instance == null )
        {
            instance = new MigrationManager();
        }
        return instance;
    }

    /**
     * Values of the earlier installation by name: none.
     */
    public Map getMigrationData()
    {
        return Collections.EMPTY_MAP;
    }
}
