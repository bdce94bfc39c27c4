/*
 * X509 trust manager used by SslSocketFactory; server checks follow two profile flags that are
 * read on each check. Unless accept-all is set, the chain must pass the platform default trust
 * manager, but failures caused only by certificate dates are tolerated. Unless ignore-validity is
 * set, each certificate's dates are then checked separately. Client chains are never checked and
 * no issuers are advertised.
 */
package diplomat.server.http;

import diplomat.common.ConnectionProfile;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * @description Trust manager that allows lenient checking of HTTP certificates
 */
public class LenientTrustManager implements X509TrustManager {

	public LenientTrustManager(ConnectionProfile profile) {
		this.profile = profile;
		try {
			// Passing a null KeyStore initialises the factory from the platform default trust
			// store. If several X509 managers are returned, the last one is kept. Lookup failures
			// are swallowed and leave the field null, and strict checks then reject every chain.
			TrustManagerFactory factory = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			factory.init((KeyStore) null);
			TrustManager[] trustManagers = factory.getTrustManagers();
			for (int i = 0; i < trustManagers.length; ++i) {
				if (trustManagers[i] instanceof X509TrustManager)
					this.defaultTrustManager = (X509TrustManager) trustManagers[i];
			}
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchProviderException e) {
		} catch (KeyStoreException e) {
		}
		if (defaultTrustManager == null)
			System.out.println("No default trust manager");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A null chain passes without any check.
		if (chain != null) {
			if (!this.profile.isAcceptAllCertificates()) {
				if (this.defaultTrustManager == null)
					throw new CertificateException("No default trust manager");
				try {
					this.defaultTrustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					// Date errors are ignored here because the loop below decides them under
					// isIgnoreValidity. For example, an expired certificate from a trusted
					// authority passes this step, then fails at checkValidity unless
					// ignore-validity is set.
					if (!isIgnorableCertError(e))
						throw e;
				}
			}

			if (!this.profile.isIgnoreValidity())
				for (int i = 0; i < chain.length; ++i)
					chain[i].checkValidity();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	// PRIVATE

	private boolean isIgnorableCertError(CertificateException exception) {
		Throwable cause = exception;
		// Searches the whole cause chain, so a date error wrapped inside another exception is
		// still tolerated.
		while (cause != null) {
			if (cause instanceof CertificateExpiredException)
				return true;
			if (cause instanceof CertificateNotYetValidException)
				return true;
			cause = cause.getCause();
		}
		return false;
	}

	private ConnectionProfile profile;
	private X509TrustManager defaultTrustManager = null;
}
