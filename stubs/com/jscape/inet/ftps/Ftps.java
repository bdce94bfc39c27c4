// Stands in for the jscape class com.jscape.inet.ftps.Ftps and hands the work to Apache
// commons-net's FTPSClient (explicit AUTH TLS by default, implicit TLS on request).
package com.jscape.inet.ftps;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;

public class Ftps extends Ftp {
    /** Connection type: TLS from the first byte (usually port 990). */
    public static final int IMPLICIT_SSL = 1;
    /** Connection type: plain connect, then AUTH TLS (the default). */
    private static final int EXPLICIT_SSL = 0;

    private int connectionType = EXPLICIT_SSL;
    private FtpsCertificateVerifier verifier;

    public Ftps(String host, String user, String password, int port) {
        super(host, user, password, port);
    }

    public void setConnectionType(int type) {
        connectionType = type;
    }

    /** Without a verifier, commons-net's default trust manager is used. */
    public void setFtpsCertificateVerifier(FtpsCertificateVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * Whether CCC ends TLS on the command channel with a TLS close. commons-net always closes the
     * TLS layer with a close_notify on CCC, so a value of false cannot be honoured and is ignored.
     */
    public void setShutdownCCC(boolean value) {
    }

    /** Sends CCC; from then on the command channel is plain text while data stays protected. */
    public void clearCommandChannel() throws FtpException {
        FTPSClient c = (FTPSClient) connected();
        try {
            // commons-net switches the command channel back to the plain socket on a 200 reply
            // and throws an SSLException for any other reply.
            c.execCCC();
        } catch (IOException e) {
            throw ioFailure("CCC", e);
        }
    }

    @Override
    protected FTPClient createClient() {
        FTPSClient c = new FTPSClient(connectionType == IMPLICIT_SSL);
        if (verifier != null) {
            c.setTrustManager(new VerifierTrustManager(verifier));
        }
        return c;
    }

    @Override
    protected void afterLogin(FTPClient c) throws IOException {
        // Protect the data channel too.
        ((FTPSClient) c).execPBSZ(0);
        ((FTPSClient) c).execPROT("P");
    }

    private static class VerifierTrustManager implements X509TrustManager {
        private final FtpsCertificateVerifier verifier;

        VerifierTrustManager(FtpsCertificateVerifier verifier) {
            this.verifier = verifier;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0 || !verifier.isTrusted(chain)) {
                throw new CertificateException("Server certificate rejected by the certificate verifier");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not checked by an FTPS client");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
