package diplomat.common.exceptions;

import diplomat.common.ServerException;

/** Thrown when the passphrase given for a key does not match. */
public class InvalidPassphraseException extends ServerException {

    public InvalidPassphraseException(String message) {
        super(message);
    }
}
