/*
 * Routes user requests to the user data manager by numeric type code: create, update, list, fetch,
 * existence test, lock and unlock. Operations that return no data reply with an EmptyResponse.
 * ServerExceptions pass through unchanged. Any other throwable is wrapped with a generic message.
 */
package diplomat.server.managers;

import diplomat.common.UserRequest;
import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.UserRef;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

public class UserExecutor implements RequestExecutor
{
	@Override
	public Serializable execute( Request request, ClientConnection client ) throws ServerException
	{
        Serializable result = null;

        if ( request instanceof UserRequest )
        {
            try
            {
                UserRequest ur = (UserRequest)request;
                // The user reference is read once. Every case except the listing in code 2 uses
                // it.
                UserRef user = ur.getUserRef();
                UserDataManager userDataManager = UserDataManager.getInstance();

                switch ( ur.getType() )
                {
                    case 0:
                        // Creation also takes the request's name and password, and returns the
                        // manager's result.
                        result = userDataManager.createUser( user, ur.getName(), ur.getPassword(), client );
                        break;
                    case 1:
                        userDataManager.updateUser( user, client );
                        result = new EmptyResponse();
                        break;
                    case 2:
                        // A runtime cast. If the list is not Serializable, the Throwable catch
                        // wraps the failure.
                        result = (Serializable)userDataManager.getUsers();
                        break;
                    case 3:
                        // Returned as is, with no not-found check, so the reply may be whatever
                        // the manager returns for an unknown user.
                        result = userDataManager.getUser( user );
                        break;
                    case 4:
                        // The existence check is boxed into Boolean for the reply.
                        result = new Boolean( userDataManager.userExists( user ) );
                        break;
                    case 5:
                    	// Codes 5 and 6 lock and unlock the user, recording the client. Both are
                    	// acknowledged with an EmptyResponse.
                    	userDataManager.lockUser( user, client );
                        result = new EmptyResponse();
                        break;
                    case 6:
                    	userDataManager.unlockUser( user, client );
                        result = new EmptyResponse();
                        break;
                    default:
                        String message = "Invalid request type: " + Integer.toString( ur.getType() );
                        throw new ServerException( message );
                }
            }
            catch ( ServerException ex )
            {
                // Re-thrown so invalid-type and manager messages reach the client unchanged.
                throw ex;
            }
            catch ( Throwable t )
            {
                // Wraps any other failure, with the throwable kept as cause.
                throw new ServerException( "Server error - check log for details", t );
            }
        }
        else
        {
            throw new ServerException( "Request is not a UserRequest" );
        }

        return result;
    }
}
