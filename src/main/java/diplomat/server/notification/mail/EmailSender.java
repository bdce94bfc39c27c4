package diplomat.server.notification.mail;

import diplomat.server.mail.SmtpProtocol;
import diplomat.server.managers.ConfigManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends notification e-mails over SMTP.
 */
public class EmailSender {

	/**
	 * Sends a message to its To and Cc recipients; a message without recipients is not sent.
	 * The SMTP server is the one the server settings name; the sender is the administrator's
	 * address when one is set.
	 */
	public static void send(EmailMessage message) throws IOException {
		if (message.getTo().isEmpty() && message.getCc().isEmpty()) {
			return;
		}
		ConfigManager configManager = ConfigManager.getInstance();
		SmtpProtocol smtp = new SmtpProtocol(configManager.getConfiguration().getSmtpServer(), null);
		Session session = smtp.createSession(false);
		MimeMessage mime = new MimeMessage(session);
		try {
			String from = configManager.getAdministratorEmail();
			if (from != null && from.trim().length() > 0) {
				mime.setFrom(new InternetAddress(from.trim()));
			} else {
				mime.setFrom();
			}
			addRecipients(mime, Message.RecipientType.TO, message.getTo());
			addRecipients(mime, Message.RecipientType.CC, message.getCc());
			mime.setSubject(message.getSubject());
			mime.setSentDate(message.getDate());
			mime.setText(message.getContent(), "UTF-8");
		} catch (MessagingException e) {
			throw new IOException("Error composing e-mail \"" + message.getSubject() + "\": " + e.getMessage(), e);
		}
		smtp.send(mime);
	}

	private static void addRecipients(MimeMessage mime, Message.RecipientType type, List addresses)
			throws MessagingException {
		for (Iterator it = addresses.iterator(); it.hasNext();) {
			mime.addRecipient(type, new InternetAddress((String) it.next()));
		}
	}
}
