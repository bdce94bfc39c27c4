package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;

/** An HTTP or HTTPS endpoint: the web location and how far its certificate is trusted. */
public class ConnectionProfile implements ConnectionSpec, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** HTTP or HTTPS. */
    @Getter
    private ConnectionType connectionType;
    @Getter
    private FtpDestination destination = new FtpDestination();
    @Getter
    private VerifyMode verifyMode = VerifyMode.SIZE;
    /** True when any server certificate is accepted. */
    @Getter
    private boolean acceptAllCertificates;
    /** True when expired or not-yet-valid certificates are accepted. */
    @Getter
    private boolean ignoreValidity;

    @Override
    public ConnectionType getKind() {
        return connectionType;
    }

    @Override
    public ConnectionConfig getSite() {
        return destination;
    }

    /** The location files go to or come from (an FtpDestination). */
    public ConnectionConfig getTarget() {
        return destination;
    }
}
