package diplomat.common.errors;

public class ConflictException extends diplomat.common.ServerException {
}
