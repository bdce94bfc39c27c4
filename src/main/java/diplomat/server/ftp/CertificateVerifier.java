package diplomat.server.ftp;

import com.jscape.inet.ftps.FtpsCertificateVerifier;

import diplomat.common.ManagedCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Accepts an FTPS server only when it presents the certificate that its partner names.
 */
public class CertificateVerifier implements FtpsCertificateVerifier {

    private ManagedCertificate certificate;

    public CertificateVerifier(ManagedCertificate certificate) {
        this.certificate = certificate;
    }

    /**
     * The server's own certificate (the first of the chain) must be the monitored one.
     */
    @Override
    public boolean isTrusted(X509Certificate[] chain) {
        X509Certificate expected = certificate.getCertificate();
        if (chain == null || chain.length == 0 || expected == null) {
            return false;
        }
        try {
            return Arrays.equals(chain[0].getEncoded(), expected.getEncoded());
        } catch (CertificateEncodingException e) {
            return false;
        }
    }
}
