package diplomat.common;

import lombok.Getter;

/**
 * A request to open a session with the server (type 0) or to register the client's connection (type 1).
 */
@Getter
public class ConnectRequest extends Request {
    private final String host;
    private final int port;
    private final String username;
    private final char[] password;

    public ConnectRequest(int type, String host, int port, String username, char[] password) {
        super(type);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
