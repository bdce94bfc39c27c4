/*
 * Maps numeric key request codes onto the OpenPGP key manager and, for codes 0 and 13, onto the
 * cache manager. Key creation is split in two: code 2 starts it and returns at once, and code 1
 * collects the finished key, answering with an EmptyResponse while the manager has none to hand
 * back. Lookups come in two forms: code 8 may reply with null, while code 11 fails when the key is
 * missing. Only ServerException is raised here. Any other exception from the managers propagates
 * as thrown.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.KeyRequest;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.ListResult;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

/**
 * Executes KeyRequests on the server
 */
public class KeyExecutor implements RequestExecutor
{

    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;

        if ( request instanceof KeyRequest )
        {
            KeyRequest kr = (KeyRequest)request;
            // Both singletons are looked up on each call.
            OpenPgpKeyManager opkm = OpenPgpKeyManager.getInstance();
            CacheManager cacheManager = CacheManager.getInstance();

            switch ( kr.getType() )
            {
                case 9:
                    // The directory value is wrapped in a ListResult before being returned.
                    result = new ListResult( opkm.getKeyStoreDirectory() );
                    break;
                case 8:
                    // Code 8 returns the key or null, with no check, unlike code 11 below.
                    result = opkm.getKey( kr.getKeyId() );
                    break;
                case 11:
                    // Code 11 is the strict lookup: a missing key becomes a ServerException naming
                    // the id.
                    result = opkm.getKey( kr.getKeyId() );
                    if ( result == null )
                    {
                        throw new ServerException( "OpenPGP Public Key or Key Pair " + kr.getKeyId() + " was not found in the database" );
                    }
                    break;
                case 10:
                    result = opkm.getRecoverableKeys();
                    break;
                case 4:
                    opkm.deleteKey( kr.getKeyId(), kr.getPassphrase(), kr.isForce(), client );
                    result = new EmptyResponse();
                    break;
                case 7:
                    opkm.exportSecretKey( kr.getKeyId(), kr.getPassphrase(), kr.isArmored(), kr.getFilePath(), kr.isOverwrite(), client );
                    result = new EmptyResponse();
                    break;
                case 6:
                    opkm.exportPublicKey( kr.getKeyId(), kr.isArmored(), kr.getFilePath(), kr.isOverwrite(), client );
                    result = new EmptyResponse();
                    break;
                case 3:
                    opkm.addSubkey( kr.getId(), kr.getKeySize(), kr.getKeyType(), kr.getExpiryTime(), client );
                    result = new EmptyResponse();
                    break;
                case 5:
                    // Existence test: true when the lookup for the id returns non-null.
                    result = new Boolean( opkm.getKey( kr.getKeyId() ) != null );
                    break;
                case 1:
                    // Collects the key started by code 2. A null from the manager becomes an
                    // EmptyResponse, so callers can poll until a key object comes back.
                    result = opkm.takeCompletedKey( kr.getKeyId() );
                    if ( result == null )
                    {
                        result = new EmptyResponse();
                    }
                    break;
                case 2:
                    // Starts creation from the request's id, algorithm, size, name, passphrase,
                    // its confirmation, overwrite flag and expiry time. The reply is an immediate
                    // acknowledgement, not the key.
                    opkm.startKeyCreation( kr.getKeyId(), kr.getAlgorithm(), kr.getKeySize(), kr.getName(), kr.getPassphrase(), kr.isOverwrite(), kr.getPassphraseConfirmation(), kr.getExpiryTime(), client );
                    result = new EmptyResponse();
                    break;
                case 0:
                    // Code 0 clears the cache and code 13 reports its size. Both act on the cache
                    // manager, not the key manager.
                    cacheManager.clearCache();
                    result = new EmptyResponse();
                    break;
                case 12:
                    // Counts are boxed into Integer for the Serializable reply.
                    result = new Integer( opkm.getKeyCount() );
                    break;
                case 13:
                    result = new Integer( cacheManager.getCacheCount() );
                    break;
                case 14:
                    // Codes 14 to 16 list enabled, all and disabled public keys. Codes 17 to 19 do
                    // the same for secret keys.
                    result = opkm.getEnabledPublicKeys();
                    break;
                case 15:
                    result = opkm.getPublicKeys();
                    break;
                case 16:
                    result = opkm.getDisabledPublicKeys();
                    break;
                case 17:
                    result = opkm.getEnabledSecretKeys();
                    break;
                case 18:
                    result = opkm.getSecretKeys();
                    break;
                case 19:
                    result = opkm.getDisabledSecretKeys();
                    break;
                case 20:
                    // Codes 20 and 21 both import public keys from the file path using the
                    // request's list, and both return the manager's result.
                    result = opkm.importPublicKeys( kr.getFilePath(), kr.getList(), client );
                    break;
                case 21:
                    result = opkm.importPublicKeys( kr.getFilePath(), kr.getList(), client );
                    break;
                case 22:
                    result = opkm.loadKeysFromFile( kr.getFilePath() );
                    break;
                case 23:
                    result = opkm.recoverKeys( kr.getList(), client );
                    break;
                case 24:
                    // The reply is an EmptyResponse whenever the call returns, so a failed check
                    // can only reach the client as an exception from the manager. Code 25 works
                    // the same way.
                    opkm.ensureNoDuplicateId( kr.getKeyId() );
                    result = new EmptyResponse();
                    break;
                case 25:
                    opkm.validateKeySet( kr.getList(), kr.isMerge() );
                    result = new EmptyResponse();
                    break;
                case 26:
                    // Codes 26 and 27 box the passphrase check. Code 27 identifies the key by a
                    // key handle rather than a key id.
                    result = new Boolean( opkm.validatePassphrase( kr.getKeyId(), kr.getPassphrase() ) );
                    break;
                case 27:
                    result = new Boolean( opkm.validateRecoverablePassphrase( kr.getKeyHandle(), kr.getPassphrase() ) );
                    break;
                default:
                    String message = "Invalid request type: " + Integer.toString( kr.getType() );
                    throw new ServerException( message );
            }
        }
        else
        {
            throw new ServerException( "Request is not a KeyRequest" );
        }

        return result;
    }
}
