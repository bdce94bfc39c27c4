/*
 * HttpClient socket factory for HTTPS whose certificate decisions are delegated to
 * LenientTrustManager. Every createSocket variant uses one SSLContext, built on first use and
 * reused for the life of the factory. Because the trust manager holds the profile itself, flag
 * changes are seen at each check. equals and hashCode make all instances equal, so HttpClient can
 * treat factories with different profiles as interchangeable.
 */
package diplomat.server.http;

import diplomat.common.ConnectionProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * @description Creates SSL sockets that check certificates with the lenient trust manager.
 */
public class SslSocketFactory implements SecureProtocolSocketFactory {

	public SslSocketFactory(ConnectionProfile profile) {
		this.profile = profile;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLContext context = getSslContext();
		return context.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		SSLContext context = getSslContext();
		return context.getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		SSLContext context = getSslContext();
		return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		// A timeout of 0 means no limit, so the socket connects directly. Otherwise an unconnected
		// socket is bound locally and then connected with the timeout in milliseconds; for
		// example, a 30 second profile timeout arrives here as 30000.
		if (params == null)
			throw new IllegalArgumentException("HttpConnectionParams may not be null");
		int connectionTimeout = params.getConnectionTimeout();
		SSLContext context = getSslContext();
		SocketFactory socketFactory = context.getSocketFactory();

		if (connectionTimeout == 0)
			return socketFactory.createSocket(host, port, localAddress, localPort);
		else {
			Socket socket = socketFactory.createSocket();
			InetSocketAddress localAddr = new InetSocketAddress(localAddress, localPort);
			InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
			socket.bind(localAddr);
			socket.connect(remoteAddr, connectionTimeout);
			return socket;
		}
	}

	@Override
	public boolean equals(Object object) {
		// Equality is by exact class, so a subclass instance is never equal to this one.
		return ((object != null) && object.getClass().equals(SslSocketFactory.class));
	}

	@Override
	public int hashCode() {
		return SslSocketFactory.class.hashCode();
	}

	// PRIVATE

	private SSLContext createSslContext() throws IOException {
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			TrustManager[] trustManagers = new TrustManager[] { new LenientTrustManager(this.profile) };
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// selects the default source.
			sslContext.init(null, trustManagers, null);
			return sslContext;
		} catch (KeyManagementException e) {
			// Both checked setup failures are rethrown as IOException carrying only the message,
			// which fits the createSocket signatures.
			throw new IOException(e.getMessage());
		}

		catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getSslContext() throws IOException {
		// The context, and the LenientTrustManager inside it, is created once on the first socket
		// request.
		if (this.sslContext == null)
			this.sslContext = createSslContext();
		return sslContext;
	}

	private ConnectionProfile profile;
	private SSLContext sslContext = null;
}
