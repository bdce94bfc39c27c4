/*
 * Gives MailProtocol the protocol name "imap" and passes the settings and context unchanged to its
 * constructor.
 */
package diplomat.server.mail.imap;

import diplomat.common.MailServerSettings;
import diplomat.server.mail.MailProtocol;
import diplomat.server.mail.ServerContext;

public class ImapProtocol extends MailProtocol {

	public ImapProtocol(MailServerSettings settings, ServerContext context) {
		super(settings, context);
	}
	
	@Override
	protected String getProtocolName() {
		return "imap";
	}
}
