package diplomat.server.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import diplomat.common.CloudSpec;
import diplomat.common.DatabaseSpec;
import diplomat.common.DestinationType;
import diplomat.common.FileFormat;
import diplomat.common.VerifyMode;
import diplomat.model.ConnectionType;
import diplomat.server.ftp.FtpSettings;
import diplomat.server.http.HttpUtil;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SFTP, HTTP and cloud agents against servers on 127.0.0.1 (MINA SSHD, the JDK's HttpServer)
 * and the cloud stand-in in a temporary folder.
 */
class RemoteAgentTest
{
	@TempDir
	File tmp;

	@Test
	void sftpWithAPasswordListsDownloadsUploadsAndDeletes() throws Exception
	{
		// A static setting for the whole JVM, set here too so this class does not depend on
		// FtpAgentTest running first.
		FtpSettings.retryDelaySeconds = 0;
		File home = new File(tmp, "sftp");
		home.mkdirs();
		Jobs.write(home, "in.txt", "hello sftp");
		// The host key is kept in a file in the temporary folder.
		SshServer sshd = TestServers.sftp(home, new File(tmp, "host.ser"));
		try
		{
			Agent agent = AgentFactory.createAgent(Jobs.running("RemoteAgentTest1"),
					TestServers.ftpSpec(ConnectionType.SFTP, sshd.getPort(), "secret", false, null), DestinationType.SOURCE, false);
			agent.connect();
			try
			{
				assertEquals(List.of("in.txt"), agent.listFilenames());
				// 10 is the byte length of "hello sftp".
				FileHandle local = agent.download("in.txt", 10, FileFormat.BINARY, false);
				assertEquals("hello sftp", Files.readString(local.getFile().toPath()));
				File out = Jobs.write(tmp, "out.txt", "sent by sftp");
				agent.upload(AgentFactory.createFileHandle(out, true), "out.txt", FileFormat.BINARY, false);
				assertEquals("sent by sftp", Files.readString(new File(home, "out.txt").toPath()));
				assertTrue(agent.deleteFile("in.txt"));
				assertFalse(new File(home, "in.txt").exists());
			}
			finally
			{
				agent.disconnect();
			}
			// Same server with a wrong password; the SFTP agent reports it with the same "FTP
			// Error: " prefix as the FTP agent.
			Agent wrong = AgentFactory.createAgent(Jobs.running("RemoteAgentTest1"),
					TestServers.ftpSpec(ConnectionType.SFTP, sshd.getPort(), "wrong", false, null), DestinationType.SOURCE, false);
			IOException e = assertThrows(IOException.class, wrong::connect);
			assertTrue(e.getMessage().startsWith("FTP Error: "), e.getMessage());
		}
		finally
		{
			sshd.stop(true);
		}
	}

	@Test
	void httpDownloadsUploadsDeletesAndTestsTheConnection() throws Exception
	{
		File folder = new File(tmp, "web");
		folder.mkdirs();
		Jobs.write(folder, "in.txt", "hello http");
		HttpServer server = TestServers.http(folder);
		int port = server.getAddress().getPort();
		try
		{
			// testConnection returns a message rather than throwing; the wrong password gets a 401
			// from the test server.
			assertTrue(HttpUtil.testConnection(TestServers.httpSpec(port, "secret")).startsWith("Connection successful"));
			assertTrue(HttpUtil.testConnection(TestServers.httpSpec(port, "wrong")).startsWith("Authentication not successful"));

			Transaction job = Jobs.running("RemoteAgentTest2");
			Agent agent = AgentFactory.createAgent(job, TestServers.httpSpec(port, "secret"),
					DestinationType.SOURCE, false);
			agent.connect();
			// 10 is the byte length of "hello http"; the test server sends Content-Length on its
			// replies.
			assertEquals(10, agent.getSize("in.txt"));
			FileHandle local = agent.download("in.txt", 10, FileFormat.BINARY, false);
			assertEquals("hello http", Files.readString(local.getFile().toPath()));
			assertTrue(agent.isVerified());
			File out = Jobs.write(tmp, "out.txt", "sent by http");
			agent.upload(AgentFactory.createFileHandle(out, true), "out.txt", FileFormat.BINARY, true);
			assertEquals("sent by http", Files.readString(new File(folder, "out.txt").toPath()));
			assertTrue(agent.isVerified());
			// The test server answers 201 Created, as a new file is.
			assertTrue(job.getHistoryEntry().isDestWritten());
			// A space in a name is a space on the server
			agent.upload(AgentFactory.createFileHandle(out, true), "out two.txt", FileFormat.BINARY, true);
			// The server takes the decoded URI path, so a file named "out two.txt" on disk shows
			// the name arrived with its space intact.
			assertEquals("sent by http", Files.readString(new File(folder, "out two.txt").toPath()));
			assertTrue(agent.deleteFile("in.txt"));
			assertFalse(new File(folder, "in.txt").exists());
			agent.disconnect();
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void cloudUploadsUnderATemporaryNameChecksTheChecksumAndDownloads() throws Exception
	{
		File store = new File(tmp, "bucket");
		CloudSpec spec = new CloudSpec();
		// The cloud spec's target is a DatabaseSpec whose name and location give the bucket name
		// and the folder that holds it.
		DatabaseSpec target = (DatabaseSpec) spec.getTarget();
		target.setName("bucket");
		target.setLocation(store.getPath());
		spec.setVerifyMode(VerifyMode.HASH);
		spec.setUseTempFile(true);
		Transaction job = Jobs.running("RemoteAgentTest3");

		// Both agents in this test are created with the last argument true.
		Agent agent = AgentFactory.createAgent(job, spec, DestinationType.DESTINATION, true);
		agent.connect();
		File out = Jobs.write(tmp, "report.txt", "to the cloud");
		agent.upload(AgentFactory.createFileHandle(out, true), "report.txt", FileFormat.BINARY, true);
		assertEquals(List.of("report.txt"), agent.listFilenames(), "the temporary name is renamed");
		assertTrue(agent.isVerified());
		// 12 is the byte length of "to the cloud".
		assertEquals(12, job.getHistoryEntry().getDestFileSize(), "the verified size");
		assertEquals(12, agent.getSize("report.txt"));
		// A new agent, so that the download's check stands alone
		Agent source = AgentFactory.createAgent(job, spec, DestinationType.SOURCE, true);
		source.connect();
		FileHandle local = source.download("report.txt", 12, FileFormat.BINARY, false);
		assertEquals("to the cloud", Files.readString(local.getFile().toPath()));
		assertTrue(source.isVerified());
		source.disconnect();
		// The delete goes through the first agent, still connected after the source has
		// disconnected.
		assertTrue(agent.deleteFile("report.txt"));
		assertEquals(List.of(), agent.listFilenames());
		agent.disconnect();
	}
}
