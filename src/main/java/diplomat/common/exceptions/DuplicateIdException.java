package diplomat.common.exceptions;

public class DuplicateIdException extends diplomat.common.ServerException {
}
