package diplomat.common;

import lombok.Getter;

/**
 * A request about administrator user accounts: create, update, list, lock and unlock.
 */
@Getter
public class UserRequest extends Request {
    private final UserRef userRef;
    private final String name;
    private final char[] password;

    public UserRequest(int type, UserRef userRef, String name, char[] password) {
        super(type);
        this.userRef = userRef;
        this.name = name;
        this.password = password;
    }
}
