package diplomat.server.agent;

import diplomat.common.ConnectionSpec;
import diplomat.common.FileFormat;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * File transfer agent for a local or network directory
 */
class FileSystemDirectoryAgent implements Agent
{
	/**
	 * Above zero, every file operation is written to the job log
	 */
	private static int debugLevel = 0;

	private Transaction job;
	private File baseDirectory;
	private String subDirectory;
	private boolean replace;
	private boolean connected;
	private boolean verified;
	private long fileSize;
	private long expectedSize;

	/**
	 * Creates an agent for the directory that the spec's site names
	 */
	public FileSystemDirectoryAgent(Transaction transaction, ConnectionSpec spec,
			boolean replaceFiles)
	{
		job = transaction;
		String directory = (spec.getSite() == null) ? null : spec.getSite().getDirectory();
		baseDirectory = new File((directory == null) ? "" : directory);
		subDirectory = null;
		replace = replaceFiles;
		connected = false;

		verified = false;
		fileSize = -1;
		expectedSize = -1;
	}

	public static void setDebugLevel(int level)
	{
		debugLevel = level;
	}

	@Override
	public void connect() throws IOException
	{
		if (baseDirectory.getPath().length() == 0 || !baseDirectory.isDirectory())
		{
			throw new FileNotFoundException("Local directory not found: " + baseDirectory.getPath());
		}
		connected = true;
		debug("Local directory opened: " + baseDirectory.getAbsolutePath());
	}

	@Override
	public void reconnect() throws IOException
	{
		connect();
	}

	@Override
	public void disconnect()
	{
		connected = false;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public boolean deleteFile(String filePath) throws IOException
	{
		checkConnected();
		File file = resolve(filePath);
		if (!file.exists())
		{
			return false;
		}
		if (!file.delete())
		{
			throw new IOException("File could not be deleted: " + file.getPath());
		}
		debug("File deleted: " + file.getPath());
		return true;
	}

	@Override
	public boolean isVerified()
	{
		return verified;
	}

	@Override
	public long getFileSize()
	{
		return fileSize;
	}

	@Override
	public long getExpectedSize()
	{
		return expectedSize;
	}

	/**
	 * A local directory keeps no debug log
	 */
	@Override
	public FileSource getFileSource()
	{
		return null;
	}

	/**
	 * The file is read where it is, so the handle names the file itself and not a copy
	 */
	@Override
	public FileHandle download(String fileName, long expectedSize, FileFormat format, boolean dryRun)
			throws IOException
	{
		checkConnected();
		File file = resolve(fileName);
		if (!file.isFile())
		{
			throw new FileNotFoundException("File not found: " + file.getPath());
		}
		fileSize = file.length();
		this.expectedSize = expectedSize;

		// An expected size of -1 means the caller did not know it
		verified = this.expectedSize > -1;
		if (verified && fileSize != this.expectedSize)
		{
			throw new IOException("File size (" + Long.toString(fileSize) +
					") does not match expected size (" + Long.toString(this.expectedSize) + ")");
		}
		debug("File read: " + file.getPath());
		return AgentFactory.createFileHandleFromPath(file.getAbsolutePath(), true);
	}

	/**
	 * -1 when the file does not exist
	 */
	@Override
	public long getSize(String filePath)
	{
		File file = resolve(filePath);
		return file.exists() ? file.length() : -1;
	}

	@Override
	public String getVersion()
	{
		return "Directory: " + currentDirectory().getAbsolutePath();
	}

	/**
	 * null when the file does not exist
	 */
	@Override
	public Date getModifiedDate(String filePath)
	{
		File file = resolve(filePath);
		return file.exists() ? new Date(file.lastModified()) : null;
	}

	@Override
	public boolean isResumable()
	{
		return false;
	}

	@Override
	public List listFilenames() throws IOException
	{
		checkConnected();
		File dir = currentDirectory();
		File[] files = dir.listFiles();
		if (files == null)
		{
			throw new IOException("Directory cannot be listed: " + dir.getPath());
		}
		Arrays.sort(files);
		List result = new ArrayList();
		for (File file : files)
		{
			if (file.isFile())
			{
				result.add(file.getName());
			}
		}
		return result;
	}

	/**
	 * The content is written under a temporary name beside the target and then renamed onto it,
	 * so the target name never holds a partial file. Always returns null.
	 */
	@Override
	public FileHandle upload(FileHandle localFile, String filePath, FileFormat format,
			boolean overwrite) throws IOException
	{
		checkConnected();
		File target = resolve(filePath);
		boolean existed = target.exists();
		// The agent's replace setting allows overwriting as well as the call's own flag
		if (existed && !overwrite && !replace)
		{
			throw new FileExistsException("File already exists and overwrite is not specified - "
					+ filePath);
		}
		File directory = target.getAbsoluteFile().getParentFile();
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			throw new IOException("Directory could not be created: " + directory.getPath());
		}

		File temp = new File(directory, "." + target.getName() + "." + UUID.randomUUID().toString() + ".tmp");
		try
		{
			Files.copy(localFile.getFile().toPath(), temp.toPath());
			expectedSize = localFile.getSize();
			fileSize = temp.length();
			verified = true;
			if (fileSize != expectedSize)
			{
				throw new IOException("Written file size (" + Long.toString(fileSize) +
						") does not match expected size (" + Long.toString(expectedSize) + ")");
			}
			try
			{
				Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			}
			catch (AtomicMoveNotSupportedException e)
			{
				Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		finally
		{
			if (temp.exists())
			{
				temp.delete();
			}
		}
		debug("File written: " + target.getPath());

		// The delivery records the rest of the write; only the agent knows whether a file was replaced
		if (job != null && job.getHistoryEntry() != null)
		{
			job.getHistoryEntry().setDestOverwrite(existed);
		}
		return null;
	}

	protected void checkConnected() throws IOException
	{
		if (!connected)
		{
			throw new IOException("Local directory is not connected");
		}
	}

	protected void enterSubDirectory(String subDir) throws IOException
	{
		checkConnected();
		File dir = new File(baseDirectory, subDir);
		if (!dir.isDirectory())
		{
			throw new FileNotFoundException("Local directory not found: " + dir.getPath());
		}
		subDirectory = subDir;
	}

	protected void resetDirectory()
	{
		subDirectory = null;
	}

	private File currentDirectory()
	{
		return (subDirectory == null) ? baseDirectory : new File(baseDirectory, subDirectory);
	}

	/**
	 * A relative path is taken from the current directory
	 */
	private File resolve(String filePath)
	{
		File file = new File(filePath);
		return file.isAbsolute() ? file : new File(currentDirectory(), filePath);
	}

	private void debug(String message)
	{
		if (debugLevel > 0 && job != null)
		{
			job.logDebug(message);
		}
	}
}
