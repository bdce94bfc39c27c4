package diplomat.server.mail;

import diplomat.common.MailServerSettings;

import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Service;
import javax.mail.Session;
import javax.mail.Store;

/**
 * A mail protocol (IMAP, SMTP) with the server settings and context it connects with
 */
public abstract class MailProtocol {

	protected MailServerSettings settings;

	public MailProtocol(MailServerSettings settings, ServerContext context) {
		this.settings = settings;
	}

	/**
	 * The protocol name that javax.mail's Session.getStore or getTransport takes
	 */
	protected abstract String getProtocolName();

	/**
	 * A new mail session for the settings' server, with 30-second timeouts.
	 *
	 * @param allowUntrustedCert	whether a server certificate that cannot be checked is accepted
	 * @throws IOException	the settings name no server
	 */
	public Session createSession(boolean allowUntrustedCert) throws IOException {
		if (settings == null || settings.getHost() == null || settings.getHost().trim().length() == 0) {
			throw new IOException("No " + getProtocolName().toUpperCase() + " server is set");
		}
		String prefix = "mail." + getProtocolName() + ".";
		Properties props = new Properties();
		props.put(prefix + "host", settings.getHost().trim());
		if (settings.getPort() > 0) {
			props.put(prefix + "port", Integer.toString(settings.getPort()));
		}
		props.put(prefix + "connectiontimeout", "30000");
		props.put(prefix + "timeout", "30000");
		if (hasLogin()) {
			props.put(prefix + "auth", "true");
		}
		if (allowUntrustedCert) {
			props.put(prefix + "ssl.trust", "*");
		}
		return Session.getInstance(props);
	}

	/**
	 * Connects a store or transport of a session made by createSession, logging in when the
	 * settings name a user.
	 */
	protected void connect(Service service) throws MessagingException {
		int port = settings.getPort() > 0 ? settings.getPort() : -1;
		if (hasLogin()) {
			service.connect(settings.getHost().trim(), port, settings.getUser(), new String(settings.getPassword()));
		} else {
			service.connect(settings.getHost().trim(), port, null, null);
		}
	}

	/**
	 * Opens the mailbox store of a session made by createSession.
	 */
	public Store openStore(Session session) throws IOException {
		try {
			Store store = session.getStore(getProtocolName());
			connect(store);
			return store;
		} catch (MessagingException e) {
			throw new IOException("Error connecting to email server " + settings.getHost() + ": " + e.getMessage(), e);
		}
	}

	private boolean hasLogin() {
		return settings.getUser() != null && settings.getUser().trim().length() > 0;
	}
}
