package diplomat.common;

import diplomat.model.ConnectionConfig;

/** A partner endpoint on an HTTP or HTTPS server. */
public class HttpTransport extends ConnectionProfile implements Transport {
    private static final long serialVersionUID = 1L;

    /** The web location (an FtpDestination). */
    public ConnectionConfig getHttpSpec() {
        return getDestination();
    }
}
