package diplomat.model.errors;

public class InvalidPasswordException extends diplomat.common.ServerException {
}
