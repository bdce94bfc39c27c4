/*
 * Keeps a per-job log of HTTP exchanges in the server temp directory, picking a file name that no
 * existing file uses. The constructor creates the file and opens a writer on it, and the writer
 * stays open until close is called. logExchange starts a message with the method name, path and
 * status line, then adds extra details for GET, HEAD or OPTIONS responses. writeLine puts a
 * timestamp in front of the message and flushes it, and getFile exposes the file as a FileSource.
 */
package diplomat.server.http;

import diplomat.common.DateFormatter;
import diplomat.server.ServerPaths;
import diplomat.server.agent.FileSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;

/**
 * @description Handles writing debug info to a log file.
 */
public class HttpDebugWriter implements FileSource {

	/**
	 * The file name is chosen before the writer opens, so FileWriter always creates a fresh log
	 * rather than truncating an earlier one; an IOException here means the file could not be
	 * created.
	 */
	public HttpDebugWriter(String jobName) throws IOException {
		this.file = createLogFile(jobName);
		this.writer = new PrintWriter(new FileWriter(this.file));
	}

	@Override
	public File getFile() {
		return this.file;
	}

	public void close() {
		this.writer.close();
	}

	public void logExchange(HttpMethod method) {
		StringBuffer message = new StringBuffer();
		message.append(method.getName() + " " + method.getPath() + "\n");
		// The status line ends without a newline, which is why each detail appended below begins
		// with "\n\t".
		message.append("\t" + method.getStatusLine());
		if (method instanceof GetMethod)
			appendGetInfo((GetMethod) method, message);
		else if (method instanceof HeadMethod)
			appendHeadInfo((HeadMethod) method, message);
		else if (method instanceof OptionsMethod)
			appendOptionsInfo((OptionsMethod) method, message);
		writeLine(message.toString());
	}

	// PRIVATE

	private File createLogFile(String jobName) {
		String filePrefix = ServerPaths.getTempDirectory().getAbsolutePath() + File.separator + jobName;
		String fileName = filePrefix + ".httpDebug";
		File file = new File(fileName);
		// Probes names in order until one is free, for example for job "nightly":
		// nightly.httpDebug, then nightly.1.httpDebug, then nightly.2.httpDebug.
		for (int fileNo = 1; file.exists(); ++fileNo) {
			fileName = filePrefix + "." + Integer.toString(fileNo) + ".httpDebug";
			file = new File(fileName);
		}
		return file;
	}

	private void appendGetInfo(GetMethod method, StringBuffer message) {
		String contentType = HttpUtil.getResponseHeader(method, "Content-Type");
		if (contentType != null)
			message.append("\n\tType: " + contentType);
		String contentLength = HttpUtil.getResponseHeader(method, "Content-Length");
		if (contentLength != null)
			message.append("\n\tLength: " + contentLength);
	}

	private void appendHeadInfo(HeadMethod method, StringBuffer message) {
		Header[] headers = method.getResponseHeaders();
		// The newline is added only when there are headers, so a HEAD response without headers
		// stays on the status line.
		if (headers.length > 0)
			message.append("\n");
		for (int index = 0; index < headers.length; ++index)
			message.append("\t" + headers[index].toString());
	}

	private void appendOptionsInfo(OptionsMethod method, StringBuffer message) {
		Enumeration allowedMethods;
		for (allowedMethods = method.getAllowedMethods(); allowedMethods.hasMoreElements();)
			message.append("\n\t" + allowedMethods.nextElement().toString());
	}

	private void writeLine(String line) {
		Date date = new Date();
		this.writer.println(LOG_DATE_FORMAT.format(date) + line);
		// Flushing after every entry keeps the log readable while the job that owns this writer is
		// still running.
		this.writer.flush();
	}

	/**
	 * The pattern ends in " - ", so an entry reads like "Mar 05 14:02:11 - GET /dir/file".
	 */
	private static final DateFormatter LOG_DATE_FORMAT = new DateFormatter("MMM dd HH:mm:ss - ");

	File file = null;
	PrintWriter writer = null;
}
