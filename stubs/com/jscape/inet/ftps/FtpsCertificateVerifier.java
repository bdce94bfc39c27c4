// Stands in for the certificate-check type that the jscape class com.jscape.inet.ftps.Ftps
// accepts. The Ftps stand-in asks it from the TLS trust manager it gives Apache commons-net.
package com.jscape.inet.ftps;

import java.security.cert.X509Certificate;

public interface FtpsCertificateVerifier {

    /** Whether the certificate chain the server presented (server's own certificate first) is accepted. */
    boolean isTrusted(X509Certificate[] chain);
}
