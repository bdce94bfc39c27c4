package diplomat.common.exceptions;

import diplomat.common.ServerException;

/** Thrown when an SSH key with the same fingerprint is already stored. */
public class DuplicateFingerprintException extends ServerException {

    public DuplicateFingerprintException(String message) {
        super(message);
    }
}
