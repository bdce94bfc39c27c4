package diplomat.model.errors;

import diplomat.common.ServerException;

/** Thrown when a supplied user or job password is not valid. */
public class InvalidPasswordException extends ServerException {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
