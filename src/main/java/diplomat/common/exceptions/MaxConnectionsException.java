package diplomat.common.exceptions;

public class MaxConnectionsException extends diplomat.common.ServerException {
}
