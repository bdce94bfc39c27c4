package diplomat.server;

import diplomat.common.ClientConnection;
import diplomat.common.Request;
import diplomat.common.ServerException;

import java.io.Serializable;

/**
 * Answers the requests of one kind: each executor takes the request class of its own instanceof
 * check and returns a value or an EmptyResponse.
 */
public interface RequestExecutor
{
    public Serializable execute( Request request, ClientConnection client ) throws ServerException;
}
