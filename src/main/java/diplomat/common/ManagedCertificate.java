package diplomat.common;

import java.security.cert.X509Certificate;

/** An SSL certificate the server pins and monitors (e.g. for FTPS), stored under its id (alias). */
public class ManagedCertificate extends CertificateInfo {

    private final X509Certificate certificate;

    public ManagedCertificate(String id, X509Certificate certificate) {
        super(RecordType.SSL_CERTIFICATE);
        setId(id);
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The id, as the certificate map is keyed. */
    public String getKey() {
        return getId();
    }

    /** The id, as transactions reference the certificate. */
    public String getAlias() {
        return getId();
    }
}
