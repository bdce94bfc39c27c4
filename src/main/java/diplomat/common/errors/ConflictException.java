package diplomat.common.errors;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;

/**
 * Thrown when a save is refused because the stored entity changed since the client read it; carries
 * the current stored entity so the client can show it.
 */
public class ConflictException extends ServerException {

    private final CertificateInfo current;

    public ConflictException(CertificateInfo current) {
        super("The object " + current.getId() + " was modified by another user");
        this.current = current;
    }
}
