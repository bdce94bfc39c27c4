package diplomat.common.exceptions;

import diplomat.common.ServerException;

/** Thrown when adding keys would exceed the licensed number of keys. */
public class KeyLimitException extends ServerException {

    public KeyLimitException(String message) {
        super(message);
    }
}
