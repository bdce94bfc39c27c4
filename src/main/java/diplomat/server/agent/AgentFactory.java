/*
 * Creates the transfer object for a destination by testing its kind, and creates the matching
 * subdirectory wrapper by testing the parent agent's runtime class. It also builds local file
 * handles, passes debug and email settings to the transport classes, and copies one handle into
 * another. That copy checks the result against a size tolerance and retries when the check fails.
 */
package diplomat.server.agent;

import diplomat.common.CloudSpec;
import diplomat.common.ConnectionProfile;
import diplomat.common.ConnectionSpec;
import diplomat.common.DestinationType;
import diplomat.common.FtpSpec;
import diplomat.server.cloud.CloudConnectorFactory;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.IOException;

/**
 * Factory for Agents; picks the transport used for a destination at run-time
 */

public class AgentFactory
{
	/**
	 * Provides Agents based on Destination
	 */
	public static Agent createAgent(Transaction job, ConnectionSpec dest,
			DestinationType type, boolean replace) throws IOException
	{
		// Kinds are tested in the order cloud, email, file system, FTP, HTTP, and the first match
		// wins. If no kind matches, null is returned, so callers must handle a null agent.
		Agent result = null;
		if (dest.getKind().isCloud())
		{
			result = new CloudDirectoryAgent(job, (CloudSpec) dest, replace);
		}
		else if (dest.getKind().isEmail())
		{
			// The spec is cast to FtpSpec, so an email destination of any other spec type fails
			// with ClassCastException.
			result = new EmailAgent(job, (FtpSpec) dest, type, replace);
		}
		else if (dest.getKind().isFileSystem())
		{
			result = new FileSystemDirectoryAgent(job, dest, replace);
		}
		else if (dest.getKind().isFtp())
		{
			result = new FtpTransfer(job, dest, replace);
		}
		else if (dest.getKind().isHttp())
		{
			result = new HttpDirectoryAgent(job, (ConnectionProfile) dest, replace);
		}

		return result;
	}

	/**
	 * Constructs a corresponding FileHandle from native File object
	 */
	public static FileHandle createFileHandle(File file, boolean isSource)
	{
		// getAbsolutePath resolves a relative File against the current working directory before
		// the handle is built.
		String filePath = file.getAbsolutePath();
		return createFileHandleFromPath(filePath, isSource);
	}

	/**
	 * Constructs a corresponding FileHandle from native path String
	 */

	public static FileHandle createFileHandleFromPath(String filePath,
			boolean isSource)
	{
		return new LocalFileHandle(filePath, isSource);
	}

	/**
	 * A parent of an unlisted class yields null rather than an exception. An email parent is
	 * rejected with IOException.
	 */
	public static SubDirectoryAgent createSubDirectoryAgent(Agent parent, String subDir)
		throws IOException
	{
		SubDirectoryAgent sub = null;
		if (parent instanceof CloudDirectoryAgent)
		{
			sub = new CloudSubDirectoryAgent(parent, subDir);
		}
		else if (parent instanceof EmailAgent)
		{
			throw new IOException("Cannot create email agent with subdirs");
		}
		else if (parent instanceof FileSystemDirectoryAgent)
		{
			sub = new FileSystemSubDirectoryAgent(parent, subDir);
		}
		else if (parent instanceof FtpTransfer)
		{
			sub = new ProtocolSubDirectoryAgent(parent, subDir);
		}		
		else if (parent instanceof HttpDirectoryAgent)
		{
			sub = new HttpSubDirectoryAgent(parent, subDir);
		}

		return sub;
	}

	/**
	 * initializes email properties
	 */
	public static void configureEmail(boolean allowUntrustedCert)
	{
		EmailAgent.configure(allowUntrustedCert);
	}

	/**
	 * initializes connection config
	 */
	public static void configureConnections(int debugLevel)
	{
		CloudConnectorFactory.setDebugLevel(debugLevel);
		FileSystemDirectoryAgent.setDebugLevel(debugLevel);
		FtpTransfer.setDebugLevel(debugLevel);
		HttpDirectoryAgent.configureHttp(debugLevel);
	}

	/**
	 * Allows the destination size to differ from the source by up to pct percent either way,
	 * computed in integer arithmetic. For srcSize 1000 and pct 5, size is 50, so 950 to 1050
	 * passes and 940 throws. For srcSize 10 and pct 5, size truncates to 0, so only an exact match
	 * passes.
	 */
	private static void checkThreshold(FileHandle src, FileHandle dest, int pct)
		throws IOException
	{
		long srcSize = src.getSize();
		long size = srcSize * pct / 100;
		long min = srcSize - size;
		long max = srcSize + size;
		long destSize = dest.getSize();
		
		if (destSize < min  ||  destSize > max)
		{
			String devMsg = "Difference between downloaded file size (" + 
				Long.toString(destSize) + 
				") and expected size (" + Long.toString(srcSize) + ") exceeds threshold.";
			throw new FtpFileException(devMsg);
		}
	}
	
	/**
	 * Copies one handle's content to another, retrying on size threshold errors
	 */
	public static long transfer(Transaction job, FileHandle from, FileHandle to, int threshold)
		throws IOException
	{
		// Only FtpFileException triggers a retry; any other IOException propagates at once.
		// attempts++ < 3 passes for 0, 1 and 2, so there are at most four attempts with a
		// 10-second wait between them. The log shows attempts #1 to #4, and the fourth failure is
		// rethrown.
		long result = 0;
		
		int attempts = 0;
		boolean success = false;
		
		while(!success)
		{
			try
			{
				// Both handles are reopened on every attempt, so a retry starts over from the
				// beginning of the source.
				from.open();
				to.open();
				// Each attempt counts its own bytes
				result = 0;
				
				byte buffer[] = new byte[4096];
				int nread = -1;
				while ((nread = from.read(buffer)) != -1)
				{
					to.write(buffer, 0, nread);
					result += nread;
				}
			
				// A negative threshold disables the size comparison entirely. Zero demands equal
				// sizes.
				if (threshold >= 0)
				{
					checkThreshold(from, to, threshold);
				}
				success = true;
			}
			catch (FtpFileException f)
			{
				String msg = f.getMessage() + " Attempt # " + Integer.toString(attempts + 1);
				job.logInfo(msg);
				if (attempts++ < 3)
				{
					try {Thread.sleep(10L*1000L);} catch (InterruptedException ignored) {}
					continue;
				}
				throw f;
			}
		}
		
		return result;
	}
}
