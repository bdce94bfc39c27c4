package diplomat.server.mail;

import diplomat.common.MailServerSettings;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;

/**
 * Sends messages through the SMTP server of the settings
 */
public class SmtpProtocol extends MailProtocol {

	public SmtpProtocol(MailServerSettings settings, ServerContext context) {
		super(settings, context);
	}

	@Override
	protected String getProtocolName() {
		return "smtp";
	}

	/**
	 * Sends a message, made in a session of createSession, to all its recipients.
	 */
	public void send(Message message) throws IOException {
		Transport transport = null;
		try {
			transport = message.getSession().getTransport(getProtocolName());
			connect(transport);
			transport.sendMessage(message, message.getAllRecipients());
		} catch (MessagingException e) {
			throw new IOException("Error sending e-mail through " + settings.getHost() + ": " + e.getMessage(), e);
		} finally {
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
					// The message has gone or the error is reported above
				}
			}
		}
	}
}
