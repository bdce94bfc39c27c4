package diplomat.server.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import diplomat.common.DestinationType;
import diplomat.common.FileFormat;
import diplomat.common.FtpSpec;
import diplomat.server.StartedServer;
import diplomat.server.mail.imap.ImapConnectionTester;
import diplomat.server.managers.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The e-mail agent with GreenMail on 127.0.0.1: the SMTP destination sends to a mailbox that the
 * IMAP source then reads; the IMAP connection test.
 */
class EmailAgentTest
{
	/**
	 * Static so the static setup and teardown can reach it; the one server and its mailbox last
	 * through both tests.
	 */
	static GreenMail mail;

	@TempDir
	File tmp;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 with dynamicPort lets GreenMail take free ports; setup reads them back with
		// getSmtp().getPort() and getImap().getPort().
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort() });
		mail.start();
		// This login, "inbox"/"secret", is what the IMAP settings below and the connection test
		// use.
		mail.setUser("inbox@localhost", "inbox", "secret");
		// The configuration manager belongs to the started server, so the server must be up before
		// its configuration is changed.
		StartedServer.get();
		Jobs.set(ConfigManager.getInstance().getConfiguration(), "smtpServer",
				TestServers.mailServer(mail.getSmtp().getPort(), "", ""));
		Jobs.set(ConfigManager.getInstance().getConfiguration(), "imapServer",
				TestServers.mailServer(mail.getImap().getPort(), "inbox", "secret"));
	}

	@AfterAll
	static void stop()
	{
		mail.stop();
	}

	private static FtpSpec spec(List<String> recipients, String sender) throws Exception
	{
		FtpSpec spec = new FtpSpec();
		spec.getRecipientAddresses().addAll(recipients);
		spec.setSenderAddress(sender);
		return spec;
	}

	@Test
	void smtpDestinationSendsTheFileAndTheImapSourceOfItsSenderReadsIt() throws Exception
	{
		// The destination gets a recipient and an empty sender address.
		Agent destination = AgentFactory.createAgent(Jobs.running("EmailAgentTest1"),
				spec(List.of("inbox@localhost"), ""), DestinationType.DESTINATION, false);
		destination.connect();
		File out = Jobs.write(tmp, "local.txt", "by mail");
		destination.upload(AgentFactory.createFileHandle(out, true), "orders.txt", FileFormat.BINARY, false);
		destination.disconnect();
		// Fails unless one message arrives within 5000 ms.
		assertTrue(mail.waitForIncomingEmail(5000, 1));

		// A source set to another sender lists nothing, though the mailbox holds the message.
		Agent other = AgentFactory.createAgent(Jobs.running("EmailAgentTest1"),
				spec(List.of(), "nobody@example.com"), DestinationType.SOURCE, false);
		other.connect();
		assertEquals(List.of(), other.listFilenames(), "mail of other senders is left out");
		other.disconnect();

		Agent source = AgentFactory.createAgent(Jobs.running("EmailAgentTest1"),
				spec(List.of(), "<ANY>"), DestinationType.SOURCE, false);
		source.connect();
		assertEquals(List.of("orders.txt"), source.listFilenames());
		// 7 is the byte length of "by mail".
		assertEquals(7, source.getSize("orders.txt"));
		FileHandle local = source.download("orders.txt", 7, FileFormat.BINARY, false);
		assertEquals("by mail", Files.readString(local.getFile().toPath()));
		assertTrue(source.deleteFile("orders.txt"));
		source.disconnect();
		// Listing on a new connection checks the mailbox itself rather than what this session
		// already read.
		source.connect();
		assertEquals(List.of(), source.listFilenames(), "the message was deleted");
		source.disconnect();
	}

	@Test
	void imapConnectionTestReportsAWrongPassword() throws Exception
	{
		int port = mail.getImap().getPort();
		assertTrue(ImapConnectionTester.testConnection(TestServers.mailServer(port, "inbox", "secret")));
		// A wrong password makes testConnection throw an IOException with this fixed message,
		// rather than return false.
		IOException e = assertThrows(IOException.class,
				() -> ImapConnectionTester.testConnection(TestServers.mailServer(port, "inbox", "wrong")));
		assertEquals("Error connecting to email server", e.getMessage());
	}
}
