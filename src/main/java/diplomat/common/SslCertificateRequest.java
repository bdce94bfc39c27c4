package diplomat.common;

import lombok.Getter;

/**
 * A request about SSL certificates: listing, importing from a server file, deleting.
 */
@Getter
public class SslCertificateRequest extends Request {
    /** File name of a certificate to import. */
    private final String name;
    private final String certId;
    private final boolean overwrite;

    public SslCertificateRequest(int type, String name, String certId, boolean overwrite) {
        super(type);
        this.name = name;
        this.certId = certId;
        this.overwrite = overwrite;
    }
}
