package diplomat.common.exceptions;

import java.util.ArrayList;
import java.util.List;

import diplomat.common.ServerException;

/** Thrown when a client connects while the maximum number of connections is in use; lists the connected users. */
public class MaxConnectionsException extends ServerException {

    private final ArrayList<String> connectedUsers = new ArrayList<String>();

    public MaxConnectionsException(String message, List connections) {
        super(message);
        for (Object connection : connections) {
            connectedUsers.add(String.valueOf(connection));
        }
    }
}
