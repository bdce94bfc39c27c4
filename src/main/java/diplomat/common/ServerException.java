package diplomat.common;

public class ServerException extends RuntimeException {
}
