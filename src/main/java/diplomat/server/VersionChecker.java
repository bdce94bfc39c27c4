package diplomat.server;

import diplomat.common.CertificateInfo;
import diplomat.common.errors.KeyCreationException;

/**
 * Optimistic concurrency for stored entities: an update must be based on the stored version it
 * replaces.
 */
public class VersionChecker
{
    private VersionChecker()
    {
    }

    /**
     * Throws when the stored entity was saved again after the submitted copy was read, that is
     * when their timestamps differ.
     */
    public static void check( CertificateInfo existing, CertificateInfo submitted ) throws KeyCreationException
    {
        if ( existing.getTimestamp() != submitted.getTimestamp() )
        {
            throw new KeyCreationException( existing.getId() + " was changed by another user since it was read" );
        }
    }
}
