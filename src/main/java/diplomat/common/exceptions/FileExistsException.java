package diplomat.common.exceptions;

import diplomat.common.ServerException;

/** Thrown when an export would overwrite an existing file; the message is the file's path. */
public class FileExistsException extends ServerException {

    public FileExistsException(String message) {
        super(message);
    }
}
