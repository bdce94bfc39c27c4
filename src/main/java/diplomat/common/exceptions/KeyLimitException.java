package diplomat.common.exceptions;

public class KeyLimitException extends diplomat.common.ServerException {
}
