package diplomat.common.errors;

public class KeyCreationException extends diplomat.common.ServerException {
}
