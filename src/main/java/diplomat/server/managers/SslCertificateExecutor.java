/*
 * Routes SSL certificate requests to the certificate manager by numeric type code. The codes cover
 * import, removal, existence test, info listing, directory, strict lookup, count, a uniqueness
 * check, and clearing the SSL cache in the cache manager. Only the ServerExceptions raised here
 * are converted. Other exceptions from the managers propagate as thrown.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.SslCertificateRequest;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.ListResult;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

/**
 * Executes SslCertificateRequests on the server
 */
public class SslCertificateExecutor implements RequestExecutor
{

    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;

        if ( request instanceof SslCertificateRequest )
        {
            SslCertificateRequest scr = (SslCertificateRequest)request;
            // Both singletons are looked up on each call.
            CertificateManager certManager = CertificateManager.getInstance();
            CacheManager cacheManager = CacheManager.getInstance();

            switch ( scr.getType() )
            {
                case 7:
                    // Imports under the request's name and certificate id, honouring the overwrite
                    // flag. The reply is the manager's result.
                    result = certManager.importCertificate( scr.getName(), scr.getCertId(), scr.isOverwrite(), client );
                    break;
                case 1:
                    // Removal returns no data, so an EmptyResponse acknowledges it.
                    certManager.removeCertificate( scr.getCertId(), client );
                    result = new EmptyResponse();
                    break;
                case 2:
                    // Existence test: true when the lookup is non-null. This lets a client check
                    // without triggering the not-found error of code 5.
                    result = new Boolean( certManager.getCertificate( scr.getCertId() ) != null );
                    break;
                case 3:
                    // The cast is checked at run time. Nothing in this method catches a
                    // ClassCastException.
                    result = (Serializable)certManager.getCertificateInfos();
                    break;
                case 4:
                    // The directory value is wrapped in a ListResult for the reply.
                    result = new ListResult( certManager.getDirectory() );
                    break;
                case 5:
                    // A missing certificate becomes a ServerException naming the id.
                    result = certManager.getCertificate( scr.getCertId() );
                    if ( result == null )
                    {
                        throw new ServerException( "SSL Certificate " + scr.getCertId() + " was not found in the database" );
                    }
                    break;
                case 6:
                    result = new Integer( certManager.getCount() );
                    break;
                case 0:
                    // Clears only the SSL part of the cache.
                    cacheManager.clearSslCache();
                    result = new EmptyResponse();
                    break;
                case 8:
                    // Acknowledged with an EmptyResponse when this returns, so a clash can only
                    // surface as an exception from the manager.
                    certManager.ensureUniqueId( scr.getCertId() );
                    result = new EmptyResponse();
                    break;
                default:
                    String message = "Invalid request type: " + Integer.toString( scr.getType() );
                    throw new ServerException( message );
            }
        }
        else
        {
            throw new ServerException( "Request is not an SslCertificateRequest" );
        }

        return result;
    }
}
