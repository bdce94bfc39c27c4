package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;
import lombok.Setter;

/** An HTTP or HTTPS endpoint: the web location and how far its certificate is trusted. */
public class ConnectionProfile implements ConnectionSpec, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** HTTP or HTTPS. */
    @Getter
    @Setter
    private ConnectionType connectionType;
    @Getter
    private FtpDestination destination = new FtpDestination();
    @Getter
    @Setter
    private VerifyMode verifyMode = VerifyMode.SIZE;
    /** True when any server certificate is accepted. */
    @Getter
    @Setter
    private boolean acceptAllCertificates;
    /** True when expired or not-yet-valid certificates are accepted. */
    @Getter
    @Setter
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
