package diplomat.server.notification.mail;

import java.io.IOException;

/**
 * Sends notification e-mails over SMTP.
 */
public class EmailSender {

	/**
	 * Sends a message to its To and Cc recipients; a message without recipients is not sent.
	 */
	public static void send(EmailMessage message) throws IOException {
		throw new UnsupportedOperationException("pending");
	}
}
