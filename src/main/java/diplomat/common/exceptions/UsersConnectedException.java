package diplomat.common.exceptions;

import java.util.ArrayList;
import java.util.List;

import diplomat.common.ServerException;

/** Thrown when an operation needs exclusive access but other users are connected; lists them by kind of session. */
public class UsersConnectedException extends ServerException {

    private final ArrayList<String> sftpUsers;
    private final ArrayList<String> specialUsers;
    private final ArrayList<String> apiUsers;

    public UsersConnectedException(String message, List sftpSessions, List specialSessions, List apiSessions) {
        super(message);
        sftpUsers = names(sftpSessions);
        specialUsers = names(specialSessions);
        apiUsers = names(apiSessions);
    }

    private static ArrayList<String> names(List sessions) {
        ArrayList<String> names = new ArrayList<String>();
        for (Object session : sessions) {
            names.add(String.valueOf(session));
        }
        return names;
    }
}
