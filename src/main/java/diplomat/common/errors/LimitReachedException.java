package diplomat.common.errors;

public class LimitReachedException extends diplomat.common.ServerException {
}
