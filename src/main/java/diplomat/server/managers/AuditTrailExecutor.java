/*
 * Routes an audit-trail request to the shared audit trail manager by its numeric type code and
 * sends back what that manager returns. A request of any other class is rejected before the
 * manager is touched. Failures leave only as ServerException. One that is already of that type
 * passes through unchanged, and any other throwable is wrapped with a generic message.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.AuditTrailRequest;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

public class AuditTrailExecutor implements RequestExecutor
{
    /**
     * Fetched once when the class loads, so every executor instance shares the same manager
     * reference.
     */
    private static AuditTrailManager auditTrailManager = AuditTrailManager.getInstance();
    private static ConfigManager configManager = ConfigManager.getInstance();


    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        // Each case sets the reply. Operations that return no data answer with an EmptyResponse,
        // so the client still receives an object as acknowledgement.
        Serializable result = null;

        if ( request instanceof AuditTrailRequest )
        {
            try
            {
                AuditTrailRequest atRequest = (AuditTrailRequest)request;

                switch ( atRequest.getType() )
                {
                    case 0:
                        // The archive is started with its flag set to false. The reply is only an
                        // acknowledgement, not a result of the archive.
                        auditTrailManager.startArchive( false );
                        result = new EmptyResponse();
                        break;
                    case 1:
                        // Primitive results are boxed so they can travel as a Serializable reply.
                        // Codes 3 and 7 below do the same.
                        result = new Boolean( auditTrailManager.hasAuditRecords() );
                        break;
                    case 8:
                        result = auditTrailManager.getOldestRecordDate();
                        break;
                    case 10:
                        result = auditTrailManager.getNewestRecordDate();
                        break;
                    case 2:
                        // A null list from the manager becomes an EmptyResponse, so the client
                        // always gets an object for code 2.
                        result = (Serializable)auditTrailManager.retrieveFilteredList( atRequest.getListId() );
                        if ( result == null )
                        {
                            result = new EmptyResponse();
                        }
                        break;
                    case 3:
                        result = new Boolean( auditTrailManager.isArchiveEnabled() );
                        break;
                    case 4:
                        result = auditTrailManager.getArchiveDate();
                        break;
                    case 6:
                        result = auditTrailManager.getArchiverStatus();
                        break;
                    case 5:
                        // Codes 5 and 9 start a filtered list from the records carried in the
                        // request, with a false flag, and reply with whatever the manager returns.
                        result = auditTrailManager.startFilteredAuditList( atRequest.getRecords(), false );
                        break;
                    case 7:
                        result = new Boolean( auditTrailManager.isArchiving() );
                        break;
                    case 9:
                        result = auditTrailManager.startFilteredActivityList( atRequest.getActivityRecords(), false );
                        break;
                    default:
                        String message = "Invalid request type: " + Integer.toString( atRequest.getType() );
                        // An unknown code, for example 11, fails here with "Invalid request type:
                        // 11". The first catch below re-throws it untouched.
                        throw new ServerException( message );
                }
            }
            catch ( ServerException ex )
            {
                // Re-thrown as is so that specific messages such as the invalid-type one reach the
                // client instead of being replaced by the generic text below.
                throw ex;
            }
            catch ( Throwable t )
            {
                // Any other failure, including a ClassCastException from the cast in code 2, is
                // wrapped with the original throwable as its cause.
                throw new ServerException( "Server error - check log for details", t );
            }
        }
        else
        {
            throw new ServerException( "Request is not an AuditTrailRequest" );
        }

        return result;
    }
}
