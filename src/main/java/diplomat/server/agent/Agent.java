package diplomat.server.agent;

import diplomat.common.FileFormat;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * A source or destination of a transaction run: a local folder, an FTP/FTPS/SFTP server, an
 * HTTP location, cloud storage or a mailbox.
 */
public interface Agent extends Closeable
{
	void connect() throws IOException;

	void reconnect() throws IOException;

	void disconnect() throws IOException;

	/**
	 * Agents that reopen their session by themselves when a command fails stay connected from
	 * connect until disconnect.
	 */
	default boolean isConnected()
	{
		return true;
	}

	/**
	 * Deletes the remote file
	 */
	boolean deleteFile(String filePath) throws IOException;

	/**
	 * Whether the size (or checksum) of the last transfer was checked
	 */
	boolean isVerified();

	/**
	 * Size of the last downloaded or uploaded file, -1 when unknown
	 */
	long getFileSize();

	/**
	 * Size the last transfer was expected to have, -1 when unknown
	 */
	long getExpectedSize();

	/**
	 * The debug log of the connection, or null when none is kept
	 */
	FileSource getFileSource();

	FileHandle download(String fileName, long expectedSize, FileFormat format, boolean dryRun)
			throws IOException;

	/**
	 * Size of a file in the current directory
	 */
	long getSize(String fileName) throws IOException;

	/**
	 * A line describing the far end, or null
	 */
	String getVersion() throws IOException;

	Date getModifiedDate(String filePath) throws IOException;

	boolean isResumable();

	/**
	 * Names of the files (not directories) in the current directory
	 */
	List listFilenames() throws IOException;

	FileHandle upload(FileHandle localFile, String filePath, FileFormat format, boolean overwrite)
			throws IOException;

	/**
	 * Agents that do not manage directories do nothing
	 */
	default void makeDir(String absPath) throws IOException
	{
	}

	default void removeDir(String absPath) throws IOException
	{
	}

	/**
	 * Hooks around the transfer of one file, named by the tag; they do nothing unless an agent
	 * needs them
	 */
	default void onStart(String tag)
	{
	}

	default void onFinish(String tag)
	{
	}

	/**
	 * Closing an agent disconnects it.
	 */
	@Override
	default void close() throws IOException
	{
		disconnect();
	}
}
