package diplomat.server.mail;

import diplomat.common.MailServerSettings;

/**
 * A mail store protocol (IMAP) with the server settings and context it connects with
 */
public abstract class MailProtocol {

	protected MailServerSettings settings;

	protected ServerContext context;

	public MailProtocol(MailServerSettings settings, ServerContext context) {
		this.settings = settings;
		this.context = context;
	}

	/**
	 * The protocol name that javax.mail's Session.getStore takes
	 */
	protected abstract String getProtocolName();
}
