package diplomat.server.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import diplomat.common.KeyReference;
import diplomat.common.PagingConfig;
import diplomat.model.Direction;
import diplomat.model.JobCompletionStatus;
import diplomat.server.StartedServer;
import diplomat.server.agent.Jobs;
import diplomat.server.agent.TestServers;
import diplomat.server.managers.ConfigManager;
import diplomat.server.notification.mail.EmailSender;
import diplomat.server.notification.mail.PageEmail;
import diplomat.server.notification.mail.SummaryRecord;

import java.io.IOException;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The notices that Transaction.finish sends (behind the licence's e-mail and paging flags), sent
 * with EmailSender through GreenMail's SMTP server on 127.0.0.1; RemoteRunTest reads the summary
 * of a run.
 */
class NotificationTest
{
	static GreenMail mail;

	@BeforeAll
	static void start() throws Exception
	{
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
		StartedServer.get();
	}

	@AfterAll
	static void stop()
	{
		mail.stop();
	}

	private static void useSmtp(boolean set) throws Exception
	{
		Jobs.set(ConfigManager.getInstance().getConfiguration(), "smtpServer",
				set ? TestServers.mailServer(mail.getSmtp().getPort(), "", "") : null);
	}

	/**
	 * A page goes to the paging address, cut to a pager's length; without an address there is
	 * no page.
	 */
	@Test
	void aPageIsMailedShortToThePagingAddress() throws Exception
	{
		useSmtp(true);
		SummaryRecord summary = new SummaryRecord(new KeyReference(Direction.INBOUND, "NotificationTestPage"));
		summary.setOutcome(JobCompletionStatus.ERROR);
		summary.addError("x".repeat(300));
		PagingConfig paging = new PagingConfig();
		assertThrows(IOException.class, () -> new PageEmail(summary, paging, "A1"));
		Jobs.set(paging, "emailAddress", "pager@localhost");
		EmailSender.send(new PageEmail(summary, paging, "A1"));

		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage page = mail.getReceivedMessagesForDomain("pager@localhost")[0];
		String body = GreenMailUtil.getBody(page).trim();
		assertEquals(160, body.length(), body);
		assertTrue(body.startsWith("Transaction NotificationTestPage (audit id A1): "), body);
	}

	/**
	 * A notice with no recipient is not sent, even with no SMTP server set; with recipients it
	 * fails without a server.
	 */
	@Test
	void withoutAnSmtpServerOnlyNoticesWithRecipientsFail() throws Exception
	{
		useSmtp(false);
		SummaryRecord summary = new SummaryRecord(new KeyReference(Direction.OUTBOUND, "NotificationTestNone"));
		EmailSender.send(summary);
		summary.addTo("someone@localhost");
		IOException e = assertThrows(IOException.class, () -> EmailSender.send(summary));
		assertEquals("No SMTP server is set", e.getMessage());
		useSmtp(true);
	}
}
