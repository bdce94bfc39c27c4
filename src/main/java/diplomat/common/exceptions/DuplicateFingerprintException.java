package diplomat.common.exceptions;

public class DuplicateFingerprintException extends diplomat.common.ServerException {
}
