/*
 * Routes transaction requests to the transaction manager by numeric type code. The codes cover
 * create, delete, summaries, strict lookup by id, next run date, reverse lookups by SSH key,
 * partner, SSL certificate or OpenPGP key, partner activity checks, id lists, save-as, inbound and
 * outbound summaries, update, and an any-exist test. Every failure leaves as a ServerException:
 * existing ones pass through, and others, including failed casts to Serializable, are wrapped with
 * a generic message.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.TransactionRequest;
import diplomat.common.KeyReference;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

/**
 * Executes TransactionRequests on the server
 */
public class TransactionExecutor implements RequestExecutor
{

    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;

        if ( request instanceof TransactionRequest )
        {
            try
            {
                TransactionRequest tr = (TransactionRequest)request;
                // The key reference and transaction id are read once up front. Codes 16 and 19 use
                // keyRef, and codes 1, 2, 4, 6 and 15 use id.
                KeyReference keyRef = tr.getKeyReference();
                String id = tr.getTransactionId();
                TransactionManager transMgr = TransactionManager.getInstance();

                switch ( tr.getType() )
                {
                    case 1:
                        // Creation takes the request's getAm value, the id and the overwrite flag,
                        // and returns the manager's result.
                        result = transMgr.createTransaction( tr.getAm(), id, tr.isOverwrite(), client );
                        break;
                    case 2:
                        transMgr.deleteTransaction( id, client );
                        result = new EmptyResponse();
                        break;
                    case 3:
                        result = (Serializable)transMgr.getTransactionSummaries();
                        break;
                    case 4:
                        // A null transaction becomes a ServerException naming the id, which
                        // reaches the client unchanged.
                        result = transMgr.getTransaction( id );
                        if ( result == null )
                        {
                            throw new ServerException( "Transaction " + id + " was not found in the database" );
                        }
                        break;
                    case 5:
                        // Reverse lookups take their keys from different request fields: sender
                        // for SSH keys, recipient for partners, group for certificates and key for
                        // OpenPGP keys.
                        result = (Serializable)transMgr.getSummariesBySshKey( tr.getSender() );
                        break;
                    case 6:
                        result = transMgr.getNextRunDate( id );
                        break;
                    case 7:
                        result = (Serializable)transMgr.getSummariesByPartner( tr.getRecipient() );
                        break;
                    case 8:
                        result = (Serializable)transMgr.getSummariesBySslCertificate( tr.getGroup() );
                        break;
                    case 9:
                        result = (Serializable)transMgr.getSummariesByOpenPgpKey( tr.getKey() );
                        break;
                    case 12:
                        // Codes 12 and 13 both use the recipient field and check whether that
                        // partner is active as a destination or as a source.
                        result = new Boolean( transMgr.isActiveDestinationPartner( tr.getRecipient() ) );
                        break;
                    case 13:
                        result = new Boolean( transMgr.isActiveSourcePartner( tr.getRecipient() ) );
                        break;
                    case 10:
                        // Code 10 lists only scheduled transaction ids, and code 11 lists all ids.
                        result = (Serializable)transMgr.getScheduledTransactionIds();
                        break;
                    case 11:
                        result = (Serializable)transMgr.getTransactionIds();
                        break;
                    case 14:
                        result = new Boolean( transMgr.isAnyRunning() );
                        break;
                    case 15:
                        // Two saveAs overloads exist. Code 15 copies by transaction id and code 16
                        // by key reference, and Java picks the overload from the argument's static
                        // type.
                        result = transMgr.saveAs( id, tr.getName(), tr.isOverwrite(), client );
                        break;
                    case 16:
                        result = transMgr.saveAs( keyRef, tr.getName(), tr.isOverwrite(), client );
                        break;
                    case 17:
                        // Codes 17 and 18 both take the same inbound reference and direction
                        // fields and differ only in the manager method called.
                        result = (Serializable)transMgr.getInboundSummaries( tr.getInboundRef(), tr.getDirection() );
                        break;
                    case 18:
                        result = (Serializable)transMgr.getOutboundSummaries( tr.getInboundRef(), tr.getDirection() );
                        break;
                    case 19:
                        result = transMgr.updateTransaction( keyRef, client );
                        break;
                    case 0:
                        // Reports whether any transaction exists: a count of 0 gives false, and a
                        // count of 3 gives true.
                        result = new Boolean( transMgr.getTransactionCount() > 0 );
                        break;
                    default:
                        String message = "Invalid request type: " + Integer.toString( tr.getType() );
                        throw new ServerException( message );
                }
            }
            catch ( ServerException ex )
            {
                // Keeps specific messages such as the not-found text intact.
                throw ex;
            }
            catch ( Throwable t )
            {
                 // Everything else is wrapped, with the original throwable as cause.
                 throw new ServerException( "Server error - check log for details", t );
            }
        }
        else
        {
            throw new ServerException( "Request is not a TransactionRequest" );
        }

        return result;
    }
}
