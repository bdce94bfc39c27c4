package diplomat.server.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import diplomat.common.FileSpecBase;
import diplomat.common.FtpDestination;
import diplomat.common.FtpTransport;
import diplomat.common.HttpTransport;
import diplomat.common.MailServerSettings;
import diplomat.model.ConnectionType;
import diplomat.model.ServerType;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: servers on 127.0.0.1 that let user "alice" in with password "secret", serving a
 * folder, and the partner endpoints that reach them.
 */
public final class TestServers
{
	private TestServers()
	{
	}

	/**
	 * An FTP server; keystore null for plain FTP, else FTPS (explicit or implicit).
	 */
	public static FtpServer ftp(File home, File keystore, boolean implicit, Ftplet ftplet) throws Exception
	{
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 means a free port is taken on start; port() reads it back.
		listener.setPort(0);
		if (keystore != null)
		{
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			// The keystore password must match the store password keytool used; implicit picks TLS
			// from the connection's start rather than after AUTH TLS.
			ssl.setKeystoreFile(keystore);
			ssl.setKeystorePassword("secret");
			listener.setSslConfiguration(ssl.createSslConfiguration());
			listener.setImplicitSsl(implicit);
		}
		// The listener is registered as "default", the name port() looks up.
		factory.addListener("default", listener.createListener());
		if (ftplet != null)
			factory.getFtplets().put("test", ftplet);
		BaseUser user = new BaseUser();
		user.setName("alice");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets alice upload, rename and delete; without it the server refuses
		// those requests.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static int port(FtpServer server)
	{
		// The cast is needed because the FtpServer interface does not expose its listeners.
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/**
	 * An SSH server with SFTP, its host key kept in the given file.
	 */
	public static SshServer sftp(File home, File hostKey) throws IOException
	{
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The provider creates a host key on first use and keeps it in the given file.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey.toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Every session is rooted at home, so the agent's paths resolve inside that folder.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		return sshd;
	}

	/**
	 * A folder served under /files with GET, HEAD, PUT and DELETE.
	 */
	public static HttpServer http(File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path; the credentials are checked before any file is touched.
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// The expected header is "Basic " plus the Base64 of "alice:secret"; anything else
			// gets 401 with a Basic challenge.
			String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes());
			if (!expected.equals(auth))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				reply(exchange, 401, null);
				return;
			}
			// Strips a leading "/files" or "/files/", so "/files/in.txt" maps to in.txt in the
			// folder; getPath() is decoded, so "%20" becomes a space.
			File file = new File(folder, exchange.getRequestURI().getPath().replaceFirst("^/files/?", ""));
			switch (exchange.getRequestMethod())
			{
			case "PUT":
				Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
				// Every PUT answers 201 Created, whether the file was new or replaced.
				reply(exchange, 201, null);
				break;
			case "DELETE":
				// 404 when the file was missing or could not be deleted.
				reply(exchange, file.delete() ? 200 : 404, null);
				break;
			// GET, HEAD and any other method: a folder gives an empty 200, a missing file 404, and
			// a file its bytes.
			default:
				if (file.isDirectory())
					reply(exchange, 200, new byte[0]);
				else if (!file.isFile())
					reply(exchange, 404, null);
				else
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		// Content-Length is set by hand whenever there is a body, so a HEAD reply still reports
		// the size.
		if (body != null)
			exchange.getResponseHeaders().add("Content-Length", Integer.toString(body.length));
		// A length of -1 sends no body; a HEAD on in.txt ("hello http") thus gets Content-Length
		// 10 and an empty body.
		exchange.sendResponseHeaders(status, body == null || head ? -1 : body.length);
		if (body != null && !head)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * An FTP, FTPS or SFTP endpoint on 127.0.0.1 for alice.
	 */
	public static FtpTransport ftpSpec(ConnectionType type, int port, String password, boolean implicit,
			String certificateId) throws Exception
	{
		FtpTransport options = new FtpTransport();
		// The same site settings serve FTP, FTPS and SFTP; the protocol comes from type.
		FileSpecBase site = options.getFtpSpec();
		site.setHost("127.0.0.1");
		site.setPort(port);
		site.setUsername("alice");
		site.setPassword(password.toCharArray());
		site.setProtocol(type);
		site.setServerType(ServerType.UNIX);
		site.setImplicitSsl(implicit);
		// The tests pass null for plain FTP and SFTP, and a certificate id for FTPS.
		site.setCertificateId(certificateId);
		return options;
	}

	/**
	 * An HTTP endpoint on 127.0.0.1 for alice, at /files.
	 */
	public static HttpTransport httpSpec(int port, String password) throws Exception
	{
		HttpTransport profile = new HttpTransport();
		profile.setConnectionType(ConnectionType.HTTP);
		FtpDestination destination = profile.getDestination();
		destination.setHost("127.0.0.1");
		destination.setPort(port);
		destination.setUser("alice");
		destination.setPassword(password.toCharArray());
		// "files" matches the /files prefix that the HTTP test server strips.
		destination.setPath("files");
		return profile;
	}

	/**
	 * A mail server's settings on 127.0.0.1.
	 */
	public static MailServerSettings mailServer(int port, String user, String password) throws Exception
	{
		MailServerSettings settings = new MailServerSettings();
		// Fields are set by name through Jobs.set, which searches the class and its superclasses
		// and throws NoSuchFieldException if none has the name.
		Jobs.set(settings, "host", "127.0.0.1");
		Jobs.set(settings, "port", port);
		Jobs.set(settings, "user", user);
		Jobs.set(settings, "password", password.toCharArray());
		return settings;
	}
}
