package diplomat.common.exception;

public class DuplicateKeyException extends diplomat.common.ServerException {
}
