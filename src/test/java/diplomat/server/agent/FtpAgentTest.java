package diplomat.server.agent;

import static org.junit.jupiter.api.Assertions.*;

import diplomat.common.ClientConnection;
import diplomat.common.DestinationType;
import diplomat.common.FileFormat;
import diplomat.common.FtpOptions;
import diplomat.model.ConnectionType;
import diplomat.server.ftp.FtpSettings;
import diplomat.server.job.Transaction;
import diplomat.server.managers.CertificateManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP agent against Apache FtpServer on 127.0.0.1: FTP, explicit and implicit FTPS.
 */
class FtpAgentTest
{
	/**
	 * Static because the static keystore() writes into it too; each server's files go in a
	 * subfolder named by the test.
	 */
	@TempDir
	static File tmp;

	/**
	 * Set by start() and stopped by stop(); the FTPS loop stops it itself and nulls it so stop()
	 * skips it.
	 */
	private FtpServer server;
	private File home;

	@BeforeAll
	static void noRetryDelay()
	{
		// A static setting for the whole JVM, set to 0 before any test so retries add no waiting.
		FtpSettings.retryDelaySeconds = 0;
	}

	@AfterEach
	void stop()
	{
		// Null when no server was started, or when the FTPS loop has already stopped it.
		if (server != null)
			server.stop();
	}

	/**
	 * Starts a server with user "alice" (password "secret"); keystore null for plain FTP.
	 */
	private int start(String name, File keystore, boolean implicit, Ftplet ftplet) throws Exception
	{
		home = new File(tmp, name);
		home.mkdirs();
		server = TestServers.ftp(home, keystore, implicit, ftplet);
		// The server was started on port 0, so the port it took is read back from its listener.
		return TestServers.port(server);
	}

	/**
	 * keytool makes a self-signed certificate for 127.0.0.1; the certificate is exported as PEM.
	 */
	static File keystore(String name) throws Exception
	{
		File ks = new File(tmp, name + ".p12");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		// The store password "secret" must equal the one TestServers.ftp gives the SSL
		// configuration; the certificate lasts 2 days.
		run(keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret",
				"-keypass", "secret");
		// The PEM is written next to the keystore as name + ".pem", which the FTPS test imports.
		run(keytool, "-exportcert", "-rfc", "-alias", "ftp", "-keystore", ks.getPath(), "-storepass", "secret",
				"-file", new File(tmp, name + ".pem").getPath());
		return ks;
	}

	private static void run(String... command) throws Exception
	{
		// Errors go into the same stream, so a failed keytool run shows its output in the
		// assertion message; the output is read before waitFor.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void ftpSourceListsDownloadsDeletesAndDestinationTakesUploadsUnderATemporaryName() throws Exception
	{
		int port = start("plain", null, false, null);
		Jobs.write(home, "in.txt", "hello ftp");
		Transaction job = Jobs.running("FtpAgentTest1");
		FtpOptions spec = TestServers.ftpSpec(ConnectionType.FTP, port, "secret", false, null);
		// This agent both downloads and uploads; the temporary-name setting matters only for the
		// uploads below.
		spec.setUseTemporaryFile(true);
		Agent agent = AgentFactory.createAgent(job, spec, DestinationType.SOURCE, false);
		agent.connect();
		try
		{
			assertEquals(List.of("in.txt"), agent.listFilenames());
			// 9 is the byte length of "hello ftp".
			assertEquals(9, agent.getSize("in.txt"));
			FileHandle local = agent.download("in.txt", 9, FileFormat.BINARY, false);
			assertEquals("hello ftp", Files.readString(local.getFile().toPath()));
			assertTrue(agent.isVerified());

			File out = Jobs.write(tmp, "out-ftp.txt", "sent by ftp");
			agent.upload(AgentFactory.createFileHandle(out, true), "out.txt", FileFormat.BINARY, false);
			assertEquals("sent by ftp", Files.readString(new File(home, "out.txt").toPath()));
			// The folder should hold only in.txt and out.txt, so 2 entries show that no temporary
			// file is left.
			assertEquals(2, home.list().length, "the temporary name is renamed");

			// Into a subfolder whose file is replaced; the file of that name above stays
			File sub = new File(home, "sub");
			sub.mkdirs();
			Jobs.write(sub, "out.txt", "old");
			// The "old" file in sub is already there, and the last argument is true in this call.
			agent.upload(AgentFactory.createFileHandle(Jobs.write(tmp, "out-sub.txt", "new"), true), "sub/out.txt",
					FileFormat.BINARY, true);
			assertEquals("new", Files.readString(new File(sub, "out.txt").toPath()));
			assertEquals(1, sub.list().length, "the temporary name is renamed");
			// The top-level out.txt is unchanged, so the upload went only into the subfolder.
			assertEquals("sent by ftp", Files.readString(new File(home, "out.txt").toPath()));

			assertTrue(agent.deleteFile("in.txt"));
			assertFalse(new File(home, "in.txt").exists());
		}
		finally
		{
			agent.disconnect();
		}
	}

	@Test
	void aWrongPasswordFailsTheConnection() throws Exception
	{
		int port = start("password", null, false, null);
		Agent agent = AgentFactory.createAgent(Jobs.running("FtpAgentTest2"),
				TestServers.ftpSpec(ConnectionType.FTP, port, "wrong", false, null), DestinationType.SOURCE, false);
		IOException e = assertThrows(IOException.class, agent::connect);
		// The agent's message starts with "FTP Error: " and carries the server's "Login failed".
		assertTrue(e.getMessage().startsWith("FTP Error: ") && e.getMessage().contains("Login failed"), e.getMessage());
	}

	/**
	 * The server adds a byte to every upload, so the size never matches: the binary file is
	 * deleted and the upload fails, in a subfolder too.
	 */
	@Test
	void anUploadWhoseSizeDiffersIsDeletedAndFails() throws Exception
	{
		// Appends one "!" to each file when its upload ends, so every upload is one byte larger
		// than what was sent.
		Ftplet growing = new DefaultFtplet()
		{
			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException
			{
				// The request argument is resolved through the session's file view to the file on
				// disk, which is opened for appending.
				try (FileWriter w = new FileWriter((File) session.getFileSystemView().getFile(request.getArgument()).getPhysicalFile(), true))
				{
					w.write("!");
				}
				return FtpletResult.DEFAULT;
			}
		};
		int port = start("size", null, false, growing);
		Agent agent = AgentFactory.createAgent(Jobs.running("FtpAgentTest3"),
				TestServers.ftpSpec(ConnectionType.FTP, port, "secret", false, null), DestinationType.DESTINATION, false);
		agent.connect();
		try
		{
			File out = Jobs.write(tmp, "size.txt", "twelve bytes");
			IOException e = assertThrows(IOException.class, () -> agent.upload(AgentFactory.createFileHandle(out, true),
					"size.txt", FileFormat.BINARY, false));
			// "twelve bytes" is 12 bytes; with the added "!" the server holds 13, which the
			// message reports.
			assertTrue(e.getMessage().contains("uploaded file size (13) and expected file size (12)"), e.getMessage());
			assertFalse(new File(home, "size.txt").exists());

			// The upload in the subfolder is deleted there, and the file of that name above stays
			new File(home, "sub").mkdirs();
			// A file of the same name at the top, to show that only the subfolder's upload is
			// deleted.
			Jobs.write(home, "size.txt", "kept");
			assertThrows(IOException.class, () -> agent.upload(AgentFactory.createFileHandle(out, true), "sub/size.txt",
					FileFormat.BINARY, false));
			assertFalse(new File(home, "sub/size.txt").exists());
			assertEquals("kept", Files.readString(new File(home, "size.txt").toPath()));
		}
		finally
		{
			agent.disconnect();
		}
	}

	/**
	 * Explicit and implicit FTPS reach a server whose certificate is the partner's; a server with
	 * another certificate is refused.
	 */
	@Test
	void ftpsChecksTheServerCertificateAgainstThePartners() throws Exception
	{
		// Only the server keystore is used by a server; the other is made just for its PEM, a
		// certificate no server presents.
		File serverKeys = keystore("ftps-server");
		keystore("ftps-other");
		ClientConnection admin = new ClientConnection("FtpAgentTest", "127.0.0.1");
		CertificateManager certificates = CertificateManager.getInstance();
		// Makes sure the shared server is started before certificates are imported into it.
		Jobs.running("FtpAgentTest4");
		// Imported under the ids that the specs below name as certificateId.
		certificates.importCertificate(new File(tmp, "ftps-server.pem").getPath(), "FtpAgentTest-server", false, admin);
		certificates.importCertificate(new File(tmp, "ftps-other.pem").getPath(), "FtpAgentTest-other", false, admin);

		// The same steps run for explicit (false) and then implicit (true) FTPS, each with a new
		// server and folder.
		for (boolean implicit : new boolean[] { false, true })
		{
			int port = start("ftps" + implicit, serverKeys, implicit, null);
			Jobs.write(home, "secure.txt", "over tls");
			Agent agent = AgentFactory.createAgent(Jobs.running("FtpAgentTest4"),
					TestServers.ftpSpec(ConnectionType.FTPS, port, "secret", implicit, "FtpAgentTest-server"), DestinationType.SOURCE, false);
			agent.connect();
			try
			{
				// 8 is the byte length of "over tls".
				FileHandle local = agent.download("secure.txt", 8, FileFormat.BINARY, false);
				assertEquals("over tls", Files.readString(local.getFile().toPath()), "implicit " + implicit);
			}
			finally
			{
				agent.disconnect();
			}

			// Same server and password, but the spec names the other certificate, so connect must
			// fail.
			Agent refused = AgentFactory.createAgent(Jobs.running("FtpAgentTest4"),
					TestServers.ftpSpec(ConnectionType.FTPS, port, "secret", implicit, "FtpAgentTest-other"), DestinationType.SOURCE, false);
			IOException e = assertThrows(IOException.class, refused::connect, "implicit " + implicit);
			assertTrue(e.getMessage().startsWith("FTP Error: "), e.getMessage());
			// Stopped here because the next pass stores a new server in the field; null keeps
			// stop() from stopping it again.
			server.stop();
			server = null;
		}
	}
}
