package diplomat.model;

import lombok.Getter;

/** The host, port and user of the server's own transfer service for one side of a transaction. */
public class ServerSettings implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    private String host = "";
    @Getter
    private int port;
    @Getter
    private String user = "";
}
