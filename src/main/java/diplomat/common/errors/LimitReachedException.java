package diplomat.common.errors;

import diplomat.common.ServerException;

/** Thrown when a licensed maximum (e.g. of cloud servers) has been reached. */
public class LimitReachedException extends ServerException {

    public LimitReachedException(String message) {
        super(message);
    }
}
