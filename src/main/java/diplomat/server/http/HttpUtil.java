/*
 * Static helpers for the HTTP connection code. createConnection builds an HttpRemoteConnection,
 * and getResponseHeader reads the first value of a named header. The package-wide debugEnabled
 * flag is read by HttpRemoteConnection.start. testConnection first checks that the host is
 * reachable, then runs a HEAD test and reduces certificate failures to short messages.
 */
package diplomat.server.http;

import diplomat.common.FtpDestination;
import diplomat.common.ConnectionProfile;
import diplomat.server.IoUtil;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;

import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * @description Manages HTTP transactions
 */

public class HttpUtil {
	public static RemoteFileAccess createConnection(Transaction job, ConnectionProfile profile) {
		return new HttpRemoteConnection(job, profile);
	}

	public static String getResponseHeader(HttpMethod method, String name) {
		// Returns the first value when a header appears more than once, and null when it is
		// missing.
		Header[] headers = method.getResponseHeaders(name);
		if (headers != null && headers.length != 0)
			return headers[0].getValue();
		else
			return null;
	}

	public static void setDebugEnabled(boolean enabled) {
		// The flag is process-wide and takes effect on later start calls of any connection.
		debugEnabled = enabled;
	}

	public static void setDebugLevel(int level) {
		HttpRemoteConnection.setVerbosity(level);
	}

	public static String testConnection(ConnectionProfile profile) {
		StringBuffer result = new StringBuffer();
		FtpDestination destination = profile.getDestination();
		// An unreachable host is reported without sending any HTTP request.
		if (!IoUtil.isReachable(destination.getHost(), destination.getPort()))
			result.append("Connection not successful.");
		else {
			try {
				HttpRemoteConnection connection = new HttpRemoteConnection(null, profile);
				result.append(connection.testConnection());
			} catch (IOException e) {
				String brief = null;
				// Walks the cause chain and stops at the first recognised certificate problem. The
				// path-builder exception is matched by class name because it is a JDK-internal
				// class. If no cause is recognised, the top-level message is used.
				for (Throwable current = e; brief == null && current != null; current = current.getCause()) {
					if (current instanceof CertificateExpiredException)
						brief = "Certificate expired: " + current.getMessage();
					else if (current instanceof CertificateNotYetValidException)
						brief = "Certificate not yet valid: " + current.getMessage();
					else {
						String className = current.getClass().getName();
						if (className.equals("sun.security.provider.certpath.SunCertPathBuilderException"))
							brief = "Certificate not signed by valid Certificate Authority";
					}
				}
				if (brief == null)
					brief = "Error during test:\n" + e.getMessage();
				Logger.error("HTTP Test error - " + brief, e);
				result.append(brief + ". See log for more details.");
			}
		}
		return result.toString();
	}

	// static members
	static boolean debugEnabled = false;
}
