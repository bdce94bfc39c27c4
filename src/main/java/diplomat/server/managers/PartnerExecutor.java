/*
 * Routes partner requests to the partner manager singleton by numeric type code. The codes cover
 * listings, filtered listings, lookup by name, counts, a duplicate-id check, reverse lookups by
 * SSH key, OpenPGP key or certificate, and delete, update and add. Collection results are cast to
 * Serializable for the reply. Every failure surfaces as a ServerException: existing ones pass
 * through, and any other throwable, including a failed cast, is wrapped with a generic message.
 */
package diplomat.server.managers;

import diplomat.common.Partner;
import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.PartnerRequest;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

/**
 * Executes PartnerRequests on the server
 */
public class PartnerExecutor implements RequestExecutor
{

    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;

        if ( request instanceof PartnerRequest )
        {
            try
            {
                PartnerRequest pr = (PartnerRequest)request;
                // The partner object is read once before the switch, but only codes 12 and 8 use
                // it.
                Partner partner = pr.getPartner();
                PartnerManager partnerManager = PartnerManager.getInstance();

                switch ( pr.getType() )
                {
                    case 1:
                        // The cast to Serializable is checked at run time. If the returned
                        // collection is not Serializable, the resulting ClassCastException is
                        // wrapped by the generic catch below.
                        result = (Serializable)partnerManager.getExternalPartners();
                        break;
                    case 3:
                        result = (Serializable)partnerManager.getInternalPartners();
                        break;
                    case 10:
                        // The matching variants take the request's host and filter. Code 11 does
                        // the same for internal partners.
                        result = (Serializable)partnerManager.getExternalPartnersMatching( pr.getHost(), pr.getFilter() );
                        break;
                    case 11:
                        result = (Serializable)partnerManager.getInternalPartnersMatching( pr.getHost(), pr.getFilter() );
                        break;
                    case 2:
                        // A missing partner fails with a message naming it. That ServerException
                        // reaches the client unchanged through the first catch.
                        result = partnerManager.getPartner( pr.getName() );
                        if ( result == null )
                        {
                            throw new ServerException( "Partner " + pr.getName() + " was not found in the database" );
                        }
                        break;
                    case 9:
                        // Code 9 returns the total partner count and code 5 the plain partner
                        // count, both boxed as Integer.
                        result = new Integer( partnerManager.getTotalPartnerCount() );
                        break;
                    case 5:
                        result = new Integer( partnerManager.getPartnerCount() );
                        break;
                    case 13:
                        // Succeeds with an EmptyResponse when the call returns. A duplicate can
                        // only be reported by an exception from the manager.
                        partnerManager.checkNoDuplicateId( pr.getName() );
                        result = new EmptyResponse();
                        break;
                    case 4:
                        // Reverse lookups: code 4 uses the certificate id, code 6 the key id and
                        // code 7 the tag, each returning the partners that reference it.
                        result = (Serializable)partnerManager.getPartnersUsingSshKey( pr.getCertId() );
                        break;
                    case 6:
                        result = (Serializable)partnerManager.getPartnersUsingKey( pr.getKeyId() );
                        break;
                    case 7:
                        result = (Serializable)partnerManager.getPartnersUsingCertificate( pr.getTag() );
                        break;
                    case 0:
                        // Deletion is keyed by the request's name field and records the calling
                        // client.
                        partnerManager.deletePartnerById( pr.getName(), client );
                        result = new EmptyResponse();
                        break;
                    case 12:
                        result = partnerManager.updatePartner( partner, client );
                        break;
                    case 8:
                        // Adding honours the request's replace flag. The reply is whatever the
                        // manager returns.
                        result = partnerManager.addPartner( partner, pr.isReplace(), client );
                        break;
                    default:
                        String message = "Invalid request type: " + Integer.toString( pr.getType() );
                        throw new ServerException( message );
                }
            }
            catch ( ServerException ex )
            {
                // Keeps specific messages, such as the not-found text, from being replaced by the
                // generic one below.
                throw ex;
            }
            catch ( Throwable t )
            {
                 // Wraps everything else with the original throwable as cause.
                 throw new ServerException( "Server error - check log for details", t );
            }
        }
        else
        {
            throw new ServerException( "Request is not a PartnerRequest" );
        }

        return result;
    }
}
