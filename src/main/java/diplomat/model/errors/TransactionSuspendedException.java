package diplomat.model.errors;

import diplomat.common.ServerException;

/** Thrown when a transaction cannot run because it is suspended. */
public class TransactionSuspendedException extends ServerException {

    public TransactionSuspendedException(String message) {
        super(message);
    }
}
