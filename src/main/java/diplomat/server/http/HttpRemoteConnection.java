/*
 * Gives access to remote files over HTTP or HTTPS using Commons HttpClient. Each operation builds
 * a URL from the profile destination, the optional remote path and the encoded file name. It then
 * runs a method through executeMethod, which records the exchange whenever a debug writer exists.
 * execute and executeChecked turn a 404 into FileNotFoundException and any other non-2xx status
 * into IOException. For HTTPS with lenient certificate settings, createClient installs
 * SslSocketFactory on the client host configuration, and buildBaseUrl then produces a
 * host-relative URL so that this configuration supplies host, port and protocol.
 */
package diplomat.server.http;

import diplomat.model.ConnectionType;
import diplomat.common.DateFormatter;
import diplomat.common.FtpDestination;
import diplomat.common.ConnectionProfile;
import diplomat.server.agent.FileExistsException;
import diplomat.server.agent.FileSource;
import diplomat.server.IoUtil;
import diplomat.server.ServerPaths;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * @description HTTP access to remote files.
 */
public class HttpRemoteConnection implements RemoteFileAccess {

	/**
	 * The logging properties are set JVM-wide, so they affect every HttpClient in the process.
	 * profile must be assigned before createClient, which reads this.profile. The timeout is given
	 * in seconds and converted to milliseconds; zero or less keeps the library default.
	 */
	public HttpRemoteConnection(Transaction job, ConnectionProfile profile) {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "error");

		this.job = job;
		this.profile = profile;
		this.client = createClient(profile.getDestination());
		int timeout = profile.getDestination().getTimeout();
		if (timeout > 0) {
			this.client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout * 1000);
		}
		this.remotePath = null;
		this.debugWriter = null;
		this.started = false;
	}

	@Override
	public void start(boolean debugEnabled) throws IOException {
		// Repeated calls do nothing until stop. A debug writer is opened if either the global
		// HttpUtil flag or the argument asks for it, and it is named after the job's debug file,
		// or "9999" when there is no job.
		if (!this.started) {
			if ((HttpUtil.debugEnabled || debugEnabled) && this.debugWriter == null) {
				if (this.job != null)
					this.debugWriter = new HttpDebugWriter(this.job.getDefinition().getDebugFileName());
				else
					this.debugWriter = new HttpDebugWriter("9999");
			}
			this.started = true;
		}
	}

	@Override
	public boolean delete(String fileName) throws IOException {
		// The result is always true, because execute throws for any non-2xx status.
		DeleteMethod method = new DeleteMethod(buildUrl(fileName));
		execute(method);
		return true;
	}

	@Override
	public void stop() {
		// Closing and clearing the writer means getDebugLog returns null after stop.
		this.started = false;
		if (this.debugWriter != null) {
			this.debugWriter.close();
			this.debugWriter = null;
		}
	}

	@Override
	public FileSource getDebugLog() {
		return this.debugWriter;
	}

	@Override
	public File download(String fileName) throws IOException {
		File tempFile;
		try {
			// deleteOnExit removes the file only when the JVM exits, so the caller owns the
			// returned file until then.
			tempFile = File.createTempFile("http", null, ServerPaths.getTempDirectory());
			tempFile.deleteOnExit();
		} catch (IOException e) {
			logError("Error creating temp http file \n" + e.getMessage());
			throw new IOException("Error creating temp HTTP file: " + e.getMessage());
		}

		String errorMessage = null;
		GetMethod method = null;
		FileOutputStream tempStream = null;
		try {
			method = new GetMethod(buildUrl(fileName));
			// The connection is kept open here so the response body can still be read; the finally
			// block below releases it.
			executeChecked(method, false);
			tempStream = new FileOutputStream(tempFile);
			InputStream fromServer = null;
			try {
				fromServer = method.getResponseBodyAsStream();
				// The nested try blocks tell a failed copy apart from a failed body stream. The
				// outer catch also receives request failures, including FileNotFoundException for
				// a 404. Errors are stored rather than thrown, so that the connection and stream
				// are closed before one IOException is raised.
				try {
					IoUtil.copy(fromServer, tempStream);
				} catch (IOException e) {
					errorMessage = "Error moving HTTP file: " + e.getMessage();
				}
			} catch (IOException e) {
				errorMessage = "Error getting HTTP file: " + e.getMessage();
			}
		} catch (IOException e) {
			errorMessage = "Error accessing temp HTTP file: " + e.getMessage();
		} finally {
			if (method != null)
				method.releaseConnection();
			IoUtil.close(tempStream);
		}

		if (errorMessage != null) {
			logError(errorMessage);
			throw new IOException(errorMessage);
		}
		return tempFile;
	}

	@Override
	public long getContentLength(String fileName) throws IOException {
		// Returns -1 when the Content-Length header is absent. A value that is not numeric raises
		// NumberFormatException.
		long contentLength = -1;
		HeadMethod method = new HeadMethod(buildUrl(fileName));
		execute(method);
		String stringLength = HttpUtil.getResponseHeader(method, "Content-Length");
		if (stringLength != null)
			contentLength = Long.parseLong(stringLength);
		return contentLength;
	}

	@Override
	public Date getLastModified(String fileName) throws IOException {
		Date modDate = null;
		HeadMethod method = new HeadMethod(buildUrl(fileName));
		execute(method);
		String lastMod = HttpUtil.getResponseHeader(method, "Last-Modified");
		// Returns null when the header is absent or when none of the three date formats matches.
		if (lastMod != null)
			modDate = parseDate(lastMod);
		return modDate;
	}

	@Override
	public boolean upload(File file, String fileName, boolean overwrite) throws IOException, FileExistsException {
		// executeMethod is used directly so that a 404 does not throw. Any status other than 404,
		// including 200, 401 or 500, is treated as an existing file.
		if (!overwrite) {
			HeadMethod checkMethod = new HeadMethod(buildUrl(fileName));
			int checkStatus = executeMethod(checkMethod, true);
			if (checkStatus != HttpStatus.SC_NOT_FOUND)
				throw new FileExistsException("File " + fileName + " already exists on remote server"
						+ " and overwrite is not specified");
		}
		PutMethod method = new PutMethod(buildUrl(fileName));
		// An empty content type is passed, so the request does not name a media type for the body.
		FileRequestEntity data = new FileRequestEntity(file, "");
		method.setRequestEntity(data);
		int uploadStatus = execute(method);
		return isSuccessStatus(uploadStatus);
	}

	@Override
	public void setRemotePath(String path) {
		this.remotePath = path;
	}

	@Override
	public String testConnection() throws IOException {
		// Any debug writer opened by start is replaced by a fresh "9999" log, and that log is
		// closed and cleared in finally. After a test, getDebugLog therefore returns null.
		if (this.debugWriter != null)
			this.debugWriter.close();
		this.debugWriter = new HttpDebugWriter("9999");
		try {
			int statusCode;
			StringBuffer result = new StringBuffer();
			HeadMethod method = new HeadMethod(buildUrl(""));
			// Statuses other than 200 and 401 produce only the "Response:" line.
			statusCode = executeMethod(method, true);
			if (statusCode == HttpStatus.SC_OK)
				result.append("Connection successful" + "\n");
			if (statusCode == HttpStatus.SC_UNAUTHORIZED)
				result.append("Authentication not successful" + "\n");
			result.append("Response: " + method.getStatusLine().toString());
			return result.toString();
		} finally {
			if (this.debugWriter != null) {
				this.debugWriter.close();
				this.debugWriter = null;
			}
		}
	}

	// PRIVATE

	private String buildUrl(String fileName) {
		StringBuffer url = new StringBuffer(buildBaseUrl(this.profile.getDestination()));
		// The remote path is appended without encoding, while the file name is encoded. For
		// example, remote path "in" and file "a b.txt" give base + "in/a%20b.txt".
		if (this.remotePath != null && this.remotePath.length() > 0)
			url.append(this.remotePath + "/");
		if (fileName != null && fileName.length() > 0) {
			try {
				// URLEncoder uses form encoding, which turns spaces into "+", so "+" is replaced
				// by "%20" for a path. It also encodes "/" as "%2F", so the file name stays a
				// single path segment.
				url.append(URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				if (this.job != null)
					this.job.logError("Error encoding URL (" + url.toString() + ")", e);
				url.append(fileName);
			}
		}
		return url.toString();
	}

	private String buildBaseUrl(FtpDestination destination) {
		StringBuffer url = new StringBuffer();
		String scheme = (this.profile.getConnectionType() == ConnectionType.HTTP) ? "http://" : "https://";
		if (this.profile.getConnectionType() == ConnectionType.HTTP
				|| (!this.profile.isAcceptAllCertificates() && !this.profile.isIgnoreValidity())) {
			url.append(scheme);
			url.append(destination.getHost());
			url.append((":" + Integer.toString(destination.getPort())));
		}
		url.append("/");
		if (destination.getPath().length() > 0)
			url.append(IoUtil.encodePath(destination.getPath()) + "/");
		return url.toString();
	}

	private int executeMethod(HttpMethod method, boolean releaseConnection) throws IOException {
		// This lets the client answer authentication challenges with the credentials registered in
		// createClient.
		method.setDoAuthentication(true);
		try {
			int status = this.client.executeMethod(method);
			// The exchange is logged only when execution returns; if executeMethod throws, nothing
			// is written.
			if (this.debugWriter != null)
				this.debugWriter.logExchange(method);
			return status;
		} finally {
			// When releaseConnection is false, the caller must release the connection after
			// reading the response.
			if (releaseConnection)
				method.releaseConnection();
		}
	}

	private int execute(HttpMethod method) throws IOException {
		return executeChecked(method, true);
	}

	private int executeChecked(HttpMethod method, boolean releaseConnection) throws IOException {
		int status = executeMethod(method, releaseConnection);
		if (status == HttpStatus.SC_NOT_FOUND)
			throw new FileNotFoundException(method.getStatusLine().toString());
		if (!isSuccessStatus(status))
			throw new IOException(method.getStatusLine().toString());
		return status;
	}

	private HttpClient createClient(FtpDestination destination) {
		HttpClient client = new HttpClient();
		// The credentials are scoped to the destination host and port for any realm.
		client.getState().setCredentials(
				new AuthScope(destination.getHost(), destination.getPort(), AuthScope.ANY_REALM),
				new UsernamePasswordCredentials(destination.getUser(), new String(destination.getPassword())));
		// The custom protocol is used only under the same conditions that make buildBaseUrl omit
		// scheme, host and port.
		if (this.profile.getConnectionType() == ConnectionType.HTTPS
				&& (this.profile.isAcceptAllCertificates() || this.profile.isIgnoreValidity())) {
			Protocol customHttps = new Protocol("https", new SslSocketFactory(this.profile), destination.getPort());
			client.getHostConfiguration().setHost(destination.getHost(), destination.getPort(), customHttps);
		}
		return client;
	}

	private boolean isSuccessStatus(int status) {
		// Integer division tests for the 2xx class: 204/100 is 2 (success), while 301/100 is 3
		// (failure).
		return ((status / 100) == 2);
	}

	private void logError(String error) {
		if (this.job != null)
			this.job.logSevere(error);
	}

	private Date parseDate(String dateString) {
		// Tries the three HTTP date forms in turn (RFC 1123, RFC 850, asctime), each parse
		// starting at position 0, and returns the first that parses.
		Date date = RFC1123_FORMAT.parse(dateString, new ParsePosition(0));
		if (date == null) {
			date = RFC850_FORMAT.parse(dateString, new ParsePosition(0));
			if (date == null)
				date = ASCTIME_FORMAT.parse(dateString, new ParsePosition(0));
		}
		return date;
	}

	// static members
	public static void setVerbosity(int verbosity) {
	}

	private static final DateFormatter RFC1123_FORMAT = new DateFormatter("E, dd MMM yyyy HH:mm:ss");
	private static final DateFormatter RFC850_FORMAT = new DateFormatter("EEEE, dd-MMM-yy HH:mm:ss");
	private static final DateFormatter ASCTIME_FORMAT = new DateFormatter("E MMM d HH:mm:ss yyyy");

	// instance members
	private Transaction job;
	private ConnectionProfile profile;
	private HttpClient client;
	private String remotePath;
	private HttpDebugWriter debugWriter;
	private boolean started;
}
