package diplomat.common.exceptions;

public class InvalidPassphraseException extends diplomat.common.ServerException {
}
