package diplomat.common.exceptions;

public class FileExistsException extends diplomat.common.ServerException {
}
