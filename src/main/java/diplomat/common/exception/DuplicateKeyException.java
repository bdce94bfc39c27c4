package diplomat.common.exception;

import diplomat.common.ServerException;

/** Thrown when an OpenPGP key with the same key id is already stored (distinct from a duplicate name). */
public class DuplicateKeyException extends ServerException {

    public DuplicateKeyException(String message) {
        super(message);
    }
}
