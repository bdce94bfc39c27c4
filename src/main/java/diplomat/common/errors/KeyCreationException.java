package diplomat.common.errors;

import diplomat.common.ServerException;

/** Thrown when a stored entity was changed by someone else since the copy being saved was read (a version conflict). */
public class KeyCreationException extends ServerException {

    public KeyCreationException(String message) {
        super(message);
    }
}
