/*
 * Contract for working with files over one remote connection. File paths are resolved against the
 * path given to setRemotePath. start and stop bracket a session and determine whether getDebugLog
 * has a log to return.
 */
package diplomat.server.http;

import diplomat.server.agent.FileExistsException;
import diplomat.server.agent.FileSource;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * @description Interface to remote file access.
 */
public interface RemoteFileAccess {
	public void start(boolean debugEnabled) throws IOException;

	public boolean delete(String path) throws IOException;

	public void stop();

	public FileSource getDebugLog();

	public File download(String path) throws IOException;

	public long getContentLength(String path) throws IOException;

	public Date getLastModified(String path) throws IOException;

	/**
	 * With overwrite false, an implementation is expected to refuse an existing file by throwing
	 * FileExistsException.
	 */
	public boolean upload(File file, String path, boolean overwrite) throws IOException, FileExistsException;

	public void setRemotePath(String path);

	public String testConnection() throws IOException;
}
