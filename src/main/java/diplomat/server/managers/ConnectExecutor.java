/*
 * Handles connection requests. Code 0 opens a connection using the host, port, username and
 * password from the request and returns the connection manager's result. Code 1 associates the
 * calling client with the request's host and replies with an EmptyResponse. Other codes and other
 * request classes raise a ServerException.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.ConnectRequest;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

public class ConnectExecutor implements RequestExecutor
{
    /**
     * These are static but assigned in the constructor, so each new instance reassigns the shared
     * references. Since execute is an instance method, they are set before it runs.
     */
    private static ConnectionManager connectionManager = null;
    private static CacheManager cacheManager = null;


    public ConnectExecutor()
    {
        connectionManager = ConnectionManager.getInstance();
        cacheManager = CacheManager.getInstance();
    }


    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;
        if ( request instanceof ConnectRequest )
        {
            ConnectRequest cr = (ConnectRequest)request;
            switch ( cr.getType() )
            {
                case 0:
                    // The manager's return value is the reply as is.
                    result = connectionManager.connect( cr.getHost(), cr.getPort(), cr.getUsername(), cr.getPassword() );
                    break;
                case 1:
                    // Registration binds the client object of this call to the host named in the
                    // request.
                    connectionManager.registerClient( client, cr.getHost() );
                    result = new EmptyResponse();
                    break;
                default:
                    String message = "Invalid request type: " + Integer.toString( cr.getType() );
                    throw new ServerException( message );
            }
        }
        else
        {
            throw new ServerException( "Request is not a ConnectRequest" );
        }

        return result;
    }

}
