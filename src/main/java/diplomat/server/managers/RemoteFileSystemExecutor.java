/*
 * Runs file-system operations on the server's file system for a remote client: listing, file info,
 * file lists, roots, reading, writing, deleting, free space and file size. The numeric type code
 * picks the operation, and the shared file system manager does the work. A SecurityException is
 * turned into a message telling the operator that the service needs a login account with enough
 * privileges. Other failures get a generic message, and ServerExceptions pass through unchanged.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.RemoteFileSystemRequest;
import diplomat.server.RequestExecutor;

import java.io.Serializable;

public class RemoteFileSystemExecutor implements RequestExecutor
{
    /**
     * Loaded once with the class and shared by all instances.
     */
    private static FileSystemManager fileSystemManager = FileSystemManager.getInstance();
    public RemoteFileSystemExecutor()
    {
    }

    @Override
    public Serializable execute(Request request, ClientConnection client) throws ServerException
    {
        Serializable result = null;
        if (request instanceof RemoteFileSystemRequest)
        {
            try
            {
                RemoteFileSystemRequest rfs = (RemoteFileSystemRequest)request;
                // The path is read once and shared. Codes 3 and 8 do not use it.
                String path = rfs.getPath();
                switch (rfs.getType())
                {
                    case (1):
                        // The listing takes the request's options and a recursive flag.
                        result = fileSystemManager.listDirectory(path, rfs.getOptions(), rfs.isRecursive());
                        break;                            
                    case (4):
                        result = fileSystemManager.getFileInfo(path, rfs.getOptions());
                        break;                        
                    case (5):
                        result = fileSystemManager.getFileList(path, rfs.getOptions());
                        break;
                    case (3):
                        result = fileSystemManager.getRoots();
                        break;
                    case (2):
                        // Reads the file at path, passing the request's length to the manager.
                        result = fileSystemManager.readFile(path, rfs.getLength());
                        break;
                    case (6):
                        // Writes the request's data to path. The reply is whatever the manager
                        // returns.
                        result = fileSystemManager.writeFile(path, rfs.getData());
                        break;
                    case (0):
                        // Deletion returns no data, so an EmptyResponse acknowledges it.
                        fileSystemManager.deleteFile(path);
                        result = new EmptyResponse();
                        break;
                    case (8):
                        result = fileSystemManager.getFreeSpace();
                        break;
                    case (7):
                        result = fileSystemManager.getFileSize(path);
                        break;
                    default:
                        // For example, type 9 gives "Invalid RemoteFileSystemRequest type: 9".
                        String message = "Invalid RemoteFileSystemRequest type: " + Integer.toString(rfs.getType());
                        throw new ServerException(message);
                }
            }
            catch (ServerException ex)
            {
                // Re-thrown unchanged so the invalid-type message survives.
                throw ex;
            }
            catch (Throwable t)
            {
                // A SecurityException is singled out because it points to missing operating-system
                // privileges for the service account. The message explains how the operator should
                // configure the account.
                if (t instanceof SecurityException)
                {
                    throw new ServerException("The operating system requires a user account for this task.  You must specify a login account for the Diplomat Server service with the required privileges.\nSee http://www.vendor.example/WindowsLogin.php for detailed instructions on how to update the Diplomat Server service.", t);
                }
                else
                {
                    // Any other throwable is wrapped with a generic message, with the throwable
                    // kept as cause.
                    throw new ServerException("Server error - check log for details", t);
                }              
            }
        }
        else
        {
            throw new ServerException("Request is not a RemoteFileSystemRequest");
        }
        return result;
    }
}
