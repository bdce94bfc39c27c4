package diplomat.server;

import diplomat.common.KeyReference;
import diplomat.common.errors.KeyCreationException;

/**
 * Optimistic concurrency for transaction definitions: an update must be based on the stored
 * version it replaces.
 */
public class VersionChecker
{
    private VersionChecker()
    {
    }

    /**
     * Throws when the stored transaction was saved again after the submitted copy was read, that
     * is when their timestamps differ.
     */
    public static void check( KeyReference existing, KeyReference submitted ) throws KeyCreationException
    {
        if ( existing.getTimestamp() != submitted.getTimestamp() )
        {
            throw new KeyCreationException( "Transaction " + existing.getId() + " was changed by another user since it was read" );
        }
    }
}
