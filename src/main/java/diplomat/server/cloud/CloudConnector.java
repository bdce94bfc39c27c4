package diplomat.server.cloud;

import cloudstore.ObjectStore;

import diplomat.common.ListResult;
import diplomat.server.ServerPaths;
import diplomat.server.agent.FileSource;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Connection of a cloud agent to its storage: paths are taken below the remote path, the
 * storage's own checksums and sizes of the last transfer are kept for verification.
 */
public class CloudConnector
{
	private Transaction job;
	private ObjectStore store;
	private int debugLevel;
	private String remotePath;
	private boolean started;
	private long uploadedSize;
	private byte[] expectedChecksum;
	private byte[] actualChecksum;
	private File debugFile;
	private PrintWriter debugWriter;

	CloudConnector(Transaction transaction, ObjectStore objectStore, int level)
	{
		job = transaction;
		store = objectStore;
		debugLevel = level;
		remotePath = null;
		started = false;
		uploadedSize = -1;
	}

	/**
	 * Opens the storage; with debugEnabled, or a debug level above zero, each call is written to
	 * a debug log.
	 */
	public void start(boolean debugEnabled) throws IOException
	{
		store.open();
		started = true;
		if ((debugEnabled || debugLevel > 0) && debugWriter == null)
		{
			debugFile = File.createTempFile("cloud-debug", ".log", ServerPaths.getTempDirectory());
			debugWriter = new PrintWriter(new FileWriter(debugFile, true), true);
		}
		debug("Opened storage " + store.getFolder().getAbsolutePath());
	}

	public void stop()
	{
		started = false;
		if (debugWriter != null)
		{
			debugWriter.close();
			debugWriter = null;
		}
	}

	/**
	 * Files and folders below a path of the remote path; a failure is thrown unchecked.
	 */
	public List list(String path)
	{
		List result = new ArrayList();
		try
		{
			checkStarted();
			debug("LIST " + key(path));
			for (Iterator it = store.list(key(path)).iterator(); it.hasNext();)
			{
				ObjectStore.Entry entry = (ObjectStore.Entry) it.next();
				ListResult listEntry = new ListResult();
				listEntry.setName(entry.getName());
				listEntry.setPath(key(join(path, entry.getName())));
				listEntry.setExists(true);
				listEntry.setDirectory(entry.isFolder());
				result.add(listEntry);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return result;
	}

	public boolean exists(String path) throws IOException
	{
		checkStarted();
		return store.stat(key(path)) != null;
	}

	/**
	 * Copies a file to a new local temporary file; its storage checksum becomes the expected
	 * checksum.
	 */
	public File download(String path) throws IOException
	{
		checkStarted();
		debug("GET " + key(path));
		File localFile = File.createTempFile("cloud", null, ServerPaths.getTempDirectory());
		try
		{
			expectedChecksum = store.get(key(path), localFile);
		}
		catch (IOException e)
		{
			localFile.delete();
			expectedChecksum = null;
			throw e;
		}
		return localFile;
	}

	/**
	 * Stores a local file; the stored size and checksum become the uploaded size and actual
	 * checksum.
	 */
	public boolean upload(File file, String path, boolean overwrite) throws IOException
	{
		checkStarted();
		debug("PUT " + key(path));
		uploadedSize = -1;
		actualChecksum = null;
		actualChecksum = store.put(key(path), file, overwrite);
		ObjectStore.Entry entry = store.stat(key(path));
		uploadedSize = (entry == null) ? -1 : entry.getSize();
		return true;
	}

	public boolean rename(String fromPath, String toPath, boolean overwrite) throws IOException
	{
		checkStarted();
		debug("MOVE " + key(fromPath) + " " + key(toPath));
		store.move(key(fromPath), key(toPath), overwrite);
		return true;
	}

	/**
	 * false when there was no such file
	 */
	public boolean delete(String path) throws IOException
	{
		checkStarted();
		debug("DELETE " + key(path));
		return store.delete(key(path));
	}

	public long getContentLength(String path) throws IOException
	{
		return stat(path).getSize();
	}

	public Date getLastModified(String path) throws IOException
	{
		return new Date(stat(path).getLastModified());
	}

	/**
	 * Size of the last upload as stored, -1 when unknown
	 */
	public long getUploadedSize()
	{
		return uploadedSize;
	}

	/**
	 * SHA-256 of the last downloaded file as stored, or null
	 */
	public byte[] getExpectedChecksum()
	{
		return expectedChecksum;
	}

	/**
	 * SHA-256 of the last uploaded file as stored, or null
	 */
	public byte[] getActualChecksum()
	{
		return actualChecksum;
	}

	/**
	 * The directory that paths are taken from; null is the top of the storage
	 */
	public void setRemotePath(String path)
	{
		remotePath = path;
	}

	/**
	 * The debug log, or null when none is kept
	 */
	public FileSource getDebugLog()
	{
		final File file = debugFile;
		if (file == null)
		{
			return null;
		}
		return new FileSource()
		{
			@Override
			public File getFile()
			{
				return file;
			}
		};
	}

	private ObjectStore.Entry stat(String path) throws IOException
	{
		checkStarted();
		ObjectStore.Entry entry = store.stat(key(path));
		if (entry == null)
		{
			throw new FileNotFoundException("File not found in cloud storage: " + key(path));
		}
		return entry;
	}

	private void checkStarted() throws IOException
	{
		if (!started)
		{
			throw new IOException("Cloud storage is not connected");
		}
	}

	private String key(String path)
	{
		return join(remotePath, path);
	}

	private static String join(String dir, String path)
	{
		if (path != null && path.startsWith("/"))
		{
			return path;
		}
		if (dir == null || dir.length() == 0)
		{
			return (path == null) ? "" : path;
		}
		if (path == null || path.length() == 0)
		{
			return dir;
		}
		return dir.endsWith("/") ? dir + path : dir + "/" + path;
	}

	private void debug(String message)
	{
		if (debugWriter != null)
		{
			debugWriter.println(new Date() + " " + message);
		}
		if (debugLevel > 0 && job != null)
		{
			job.logDebug(message);
		}
	}
}
