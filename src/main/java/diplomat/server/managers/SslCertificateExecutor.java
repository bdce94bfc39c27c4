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
            SslCertificateRequest kr = (SslCertificateRequest)request;
            CertificateManager certManager = CertificateManager.getInstance();
            CacheManager serverCore = CacheManager.getInstance();

            switch ( kr.getType() )
            {
                case 7:
                    result = certManager.importCertificate( kr.getName(), kr.getCertId(), kr.isOverwrite(), client );
                    break;
                case 1:
                    certManager.removeCertificate( kr.getCertId(), client );
                    result = new EmptyResponse();
                    break;
                case 2:
                    result = new Boolean( certManager.getCertificate( kr.getCertId() ) != null );
                    break;
                case 3:
                    result = (Serializable)certManager.getCertificateInfos();
                    break;
                case 4:
                    result = new ListResult( certManager.getDirectory() );
                    break;
                case 5:
                    result = certManager.getCertificate( kr.getCertId() );
                    if ( result == null )
                    {
                        throw new ServerException( "SSL Certificate " + kr.getCertId() + " was not found in the database" );
                    }
                    break;
                case 6:
                    int certCount = certManager.getCount();
                    result = new Integer( certCount );
                    break;
                case 0:
                    serverCore.clearSslCache();
                    result = new EmptyResponse();
                    break;
                case 8:
                    certManager.ensureUniqueId( kr.getCertId() );
                    result = new EmptyResponse();
                    break;
                default:
                    String message = "Invalid request type: " + Integer.toString( kr.getType() );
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
