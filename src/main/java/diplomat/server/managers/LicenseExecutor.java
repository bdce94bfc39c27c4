/*
 * Answers license queries and updates through the cache manager singleton, chosen by the request's
 * numeric type. Counts and flags are boxed for the reply. A missing license text is replaced by an
 * empty LicenseText. An IOException during an update is wrapped in a ServerException. Unknown
 * codes and other request classes raise a ServerException.
 */
package diplomat.server.managers;

import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.LicenseRequest;
import diplomat.common.license.LicenseText;
import diplomat.server.RequestExecutor;

import java.io.IOException;
import java.io.Serializable;

public class LicenseExecutor implements RequestExecutor
{
    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;

        if ( request instanceof LicenseRequest )
        {
            LicenseRequest lr = (LicenseRequest)request;
            // The cache manager is the one serving license data here, held under the name
            // serverCore.
            CacheManager serverCore = CacheManager.getInstance();

            switch ( lr.getType() )
            {
                case 2:
                    int licenseCount = serverCore.getLicenseCount();
                    result = new Integer( licenseCount );
                    break;

                case 1:
                    // A null text becomes a LicenseText built from an empty string, so the client
                    // always receives a LicenseText object for code 1.
                    result = serverCore.getLicenseText();
                    if ( result == null )
                    {
                        result = new LicenseText( "" );
                    }
                    break;

                case 3:
                    // The reply is the boolean the manager returns from setting the enabled state,
                    // not the requested value.
                    result = new Boolean( serverCore.setLicenseEnabled( lr.getEnabled() ) );
                    break;

                case 4:
                    result = new Boolean( serverCore.isLicenseValid() );
                    break;

                case 5:
                    try{
                        // The raw license data and the client go to the manager, and its return
                        // value is the reply.
                        result = serverCore.updateLicense( lr.getLicenseData(), client );

                        }
                    catch ( java.io.IOException ex )
                    {
                        // The IOException is kept as the cause behind a fixed message.
                        throw new ServerException( "Error updating license", ex );
                    }

                    break;
                case 0:
                    // Returned as is, with no null replacement, unlike code 1.
                    result = serverCore.getLicense();

                    break;
                default:
                    String message = "Invalid request type: " + Integer.toString( lr.getType() );
                    throw new ServerException( message );
            }
        }
        else
        {
            throw new ServerException( "Request is not a LicenseRequest" );
        }

        return result;
    }
}
