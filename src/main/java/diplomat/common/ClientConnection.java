package diplomat.common;

/** One client session with the server: the user it is logged in as and the host it comes from. */
public class ClientConnection implements Requester, java.io.Serializable {

    /** The server acting on its own behalf. */
    public static final ClientConnection SYSTEM = new ClientConnection("SYSTEM", "localhost");

    /** The server acting when it suspends jobs. */
    public static final ClientConnection SUSPENDED = new ClientConnection("SUSPENDED", "localhost");

    private final String userName;
    private final String host;

    public ClientConnection(String userName, String host) {
        this.userName = userName;
        this.host = host;
    }

    public String getUserName() {
        return userName;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return userName;
    }
}
