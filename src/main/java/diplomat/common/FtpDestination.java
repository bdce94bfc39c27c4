package diplomat.common;

import diplomat.model.ConnectionConfig;
import lombok.Getter;
import lombok.Setter;

/** A web (HTTP, HTTPS) location: server, login and path. */
public class FtpDestination implements ConnectionConfig, TransferAccount, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** A display name for the location. */
    @Getter
    @Setter
    private String name = "";
    @Getter
    @Setter
    private String host = "";
    @Getter
    @Setter
    private int port;
    @Getter
    @Setter
    private String user = "";
    @Getter
    @Setter
    private char[] password = new char[0];
    /** The path below the server's root, without leading or trailing "/". */
    @Getter
    @Setter
    private String path = "";
    /** Connection timeout in seconds; zero or less leaves the default. */
    @Getter
    @Setter
    private int timeout;

    /** The server's address. */
    public String getServerAddress() {
        return host;
    }

    @Override
    public String getDirectory() {
        return path;
    }

    /** Where the files are, as "host:port/path". */
    public String getLocation() {
        return host + ":" + port + "/" + path;
    }
}
