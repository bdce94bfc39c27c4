/*
 * Maps numeric SSH key request codes onto the SSH key manager, plus two codes that act on the SSH
 * cache in the cache manager. Lookups come in a lenient form (code 4 existence, code 5 absence)
 * and a strict form (code 8 fails when the key is missing). Key creation is split into starting
 * (code 2) and finishing (code 1). Exceptions other than the ServerExceptions raised here
 * propagate from the managers as thrown.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.SshKeyRequest;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

/**
 * Executes SshKeyRequests on the server
 */
public class SshKeyExecutor implements RequestExecutor
{

    @Override
    public Serializable execute(Request request, ClientConnection client) throws ServerException
    {
        Serializable result = null;

        if (request instanceof SshKeyRequest)
        {
            // Both singletons are looked up on each call.
            SshKeyRequest kr = (SshKeyRequest) request;
            SshKeyManager kMgr = SshKeyManager.getInstance();
            CacheManager cacheManager = CacheManager.getInstance();

            switch (kr.getType())
            {
                case 13:
                    // Recovers the keys named in the request's list, recording the client. The
                    // manager's result is the reply.
                    result = kMgr.recoverKeys(kr.getList(), client);
                    break;
                case 3:
                    // Deletion takes the passphrase and a force flag. An EmptyResponse
                    // acknowledges success.
                    kMgr.deleteKey(kr.getKeyId(), kr.getPassphrase(), kr.isForce(), client);
                    result = new EmptyResponse();
                    break;
                case 6:
                    // Exports the key to the file path, honouring the overwrite flag.
                    kMgr.exportKey(kr.getKeyId(), kr.getFilePath(), kr.isOverwrite(), client);
                    result = new EmptyResponse();
                    break;
                case 4:
                    // Code 4 answers true when the key exists, and code 5 further down answers the
                    // opposite.
                    result = new Boolean(kMgr.getKey(kr.getKeyId()) != null);
                    break;
                case 7:
                    result = kMgr.getKeySummaries();
                    break;
                case 8:
                    // The strict lookup: a null key becomes a ServerException naming the id.
                    result = kMgr.getKey(kr.getKeyId());
                    if (result == null)
                    {
                        throw new ServerException("SSH Key " + kr.getKeyId() + " was not found in the database");
                    }
                    break;
                case 1:
                    // Collects the key started by code 2. A null from the manager becomes an
                    // EmptyResponse so the client always receives an object.
                    result = kMgr.finishKeyCreation(kr.getKeyId());
                    if (result == null)
                    {
                        result = new EmptyResponse();
                    }
                    break;
                case 12:
                    // Imports from the file path under the request's id, with passphrase,
                    // overwrite flag and comment. The reply is the manager's result.
                    result = kMgr.importKey(kr.getFilePath(), kr.getKeyId(), kr.getPassphrase(), kr.isOverwrite(), kr.getComment(),  client);
                    break;
                case 2:
                    // Starts creation from id, algorithm, size, passphrase, overwrite flag and
                    // comment, and acknowledges at once.
                    kMgr.createKey(kr.getKeyId(), kr.getAlgorithm(), kr.getKeySize(), kr.getPassphrase(), kr.isOverwrite(), kr.getComment(), client);
                    result = new EmptyResponse();
                    break;
                case 9:
                    result = new Integer(kMgr.getKeyCount());
                    break;
                case 10:
                    // Code 10 reports the SSH cache size and code 0 clears it. Both go to the
                    // cache manager.
                    result = new Integer(cacheManager.getSshCacheCount());
                    break;
                case 0:
                    cacheManager.clearSshCache();
                    result = new EmptyResponse();
                    break;
                case 14:
                    // The reply is always an EmptyResponse when this returns, so a clash can only
                    // surface as an exception from the manager.
                    kMgr.checkNameUnique(kr.getKeyId());
                    result = new EmptyResponse();
                    break;
                case 5:
                    result = new Boolean(kMgr.getKey(kr.getKeyId()) == null);
                    break;
                case 15:
                    // Codes 15 and 16 box the passphrase check. Code 16 checks a recoverable key
                    // object carried in the request instead of an id.
                    result = new Boolean(kMgr.checkPassphrase(kr.getKeyId(), kr.getPassphrase()));
                    break;
                case 11:
                    // Returns the manager's deleted keys, used with the recovery done by code 13.
                    result = kMgr.getDeletedKeys();
                    break;
                case 16:
                    result = new Boolean(kMgr.checkRecoverablePassphrase(kr.getRecoverableKey(), kr.getPassphrase()));
                    break;
                default:
                    String message = "Invalid request type: " + Integer.toString(kr.getType());
                    throw new ServerException(message);
            }
        }
        else
        {
            throw new ServerException("Request is not an SshKeyRequest");
        }

        return result;
    }
}
