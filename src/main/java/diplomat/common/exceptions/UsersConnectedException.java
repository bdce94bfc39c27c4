package diplomat.common.exceptions;

public class UsersConnectedException extends diplomat.common.ServerException {
}
