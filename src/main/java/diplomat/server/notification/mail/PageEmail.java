package diplomat.server.notification.mail;

import diplomat.common.PagingConfig;

import java.io.IOException;

/**
 * A page sent by e-mail: a notification cut to a pager's length, to the paging address.
 */
public class PageEmail extends EmailMessage {

	/**
	 * @throws IOException	the paging configuration has no e-mail address
	 */
	public PageEmail(EmailMessage message, PagingConfig config, String auditId) throws IOException {
		String address = config.getEmailAddress();
		if (address == null || address.trim().length() == 0) {
			throw new IOException("No e-mail address for paging");
		}
		addTo(address);
		setSubject(message.getSubject());
		setOutcome(message.getOutcome());
		String text = message.getSubject();
		if (auditId != null && auditId.length() > 0) {
			text = text + " (audit id " + auditId + ")";
		}
		setContent(config.formatPage(text + ": " + message.getContent()));
	}
}
