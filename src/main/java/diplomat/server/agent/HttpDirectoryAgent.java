/*
 * Transfers files over HTTP through a RemoteFileAccess connection created in the constructor, and
 * checks transfers only by size. download compares the local copy's length with the caller's
 * expected size. upload asks the server for the content length of the uploaded path. verified,
 * fileSize and expectedSize hold the latest transfer's outcome, and listing is not supported.
 */
package diplomat.server.agent;

import diplomat.common.AuditRecord;
import diplomat.common.ConnectionProfile;
import diplomat.common.FileFormat;
import diplomat.common.FileRecord;
import diplomat.common.FtpDestination;
import diplomat.common.VerifyMode;
import diplomat.server.http.HttpUtil;
import diplomat.server.http.RemoteFileAccess;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * File transfer agent for HTTP
 */

class HttpDirectoryAgent implements Agent
{
	private Transaction job;
	private ConnectionProfile dest;
	private RemoteFileAccess connector;
	private FtpDestination ftpDest;
	private boolean replace;
	private boolean hadError;
	private boolean verified;
	private long fileSize;
	private long expectedSize;

	/**
	 * Creates HTTP agent
	 */
	public HttpDirectoryAgent(Transaction transaction, ConnectionProfile profile,
			boolean replaceFiles)
	{
		job = transaction;
		dest = profile;
		// The connection exists from construction on, and checkConnected only tests it for null.
		connector = HttpUtil.createConnection(transaction, profile);
		// The profile's target must be an FtpDestination, or construction fails with
		// ClassCastException.
		ftpDest = (FtpDestination) dest.getTarget();
		replace = replaceFiles;
		hadError = false;

		verified = false;
		fileSize = -1;
		expectedSize = -1;
	}

	@Override
	public void disconnect()
	{
		// Any IOException, including the one for a missing connection, is swallowed.
		try
		{
			checkConnected();
			connector.stop();
		}
		catch (IOException e)
		{
			// Do nothing
		}
	}

	@Override
	public void connect() throws IOException
	{
		doConnect();
	}

	@Override
	public void reconnect() throws IOException
	{
		doConnect();
	}

	/**
	 * Deletes the remote file
	 */
	@Override
	public boolean deleteFile(String filePath) throws IOException
	{
		checkConnected();
		return connector.delete(filePath);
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
	public FileSource getFileSource()
	{
		return connector.getDebugLog();
	}

	@Override
	public long getExpectedSize()
	{
		return expectedSize;
	}

	/**
	 * Only SIZE mode is checked here; any other mode, HASH included, leaves verified false with no
	 * check. An expected size of -1 logs a warning and keeps the file. With expected 500 and a
	 * downloaded file of 500 bytes, the file is verified. A mismatch deletes the local file and
	 * throws.
	 */
	@Override
	public FileHandle download(String fileName, long expectedSize, FileFormat format, boolean dryRun) 
			throws IOException
	{
		if (job != null)
		{
			AuditRecord auditRecord = job.getAuditRecord();
			auditRecord.setSourceName(ftpDest.getName());
			auditRecord.setSourceLocation(ftpDest.getLocation());
		}
		
		checkConnected();
		File localFile = connector.download(fileName);
		fileSize = localFile.length();
		this.expectedSize = expectedSize;
		
		if (dest.getVerifyMode() == VerifyMode.SIZE)
		{
			verified = this.expectedSize > -1;
			if(!verified) 
			{
				if (job != null)
				{
					job.logWarn("The size of the downloaded file " + fileName + " was not successfully verified");					
				}
			}
			else
			{
				if (fileSize != this.expectedSize)
				{
					String devMsg = "Downloaded file size (" + Long.toString(fileSize) +
							") does not match expected size (" + Long.toString(this.expectedSize) + ")";
					
					localFile.delete();
					throw new IOException(devMsg);
				}
				if (job != null)
				{
					job.logInfo("The size of the downloaded file " + fileName + " was successfully verified");					
				}
			}
		}
		else
		{
			verified = false;			
		}
		// The result is a source handle, registered with the job's paging phase.
		FileHandle result = AgentFactory.createFileHandleFromPath(localFile.getAbsolutePath(), true);
		if (job != null)
		{
			job.getPagingPhase().addFile(result.getFile());
		}
		return result;
	}

	@Override
	public long getSize(String filename) throws IOException
	{
		checkConnected();
		return connector.getContentLength(filename);
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	@Override
	public Date getModifiedDate(String filePath) throws IOException
	{
		checkConnected();
		return connector.getLastModified(filePath);
	}

	@Override
	public boolean isResumable()
	{
		return true;
	}

	@Override
	public List listFilenames()
	{
		// This is an unchecked exception, so callers listing an HTTP destination fail at runtime.
		throw new UnsupportedOperationException("listFilenames method not supported by HTTP transport");

	}

	/**
	 * Unlike the cloud agent, there is no existence check and no temporary name here; overwrite is
	 * passed straight to the connection. The return value is always null.
	 */
	@Override
	public FileHandle upload(FileHandle localFile, String filePath, FileFormat format,
			boolean overwrite) throws IOException
	{
		FileRecord auditRec = null;

		if (job != null)
		{
			AuditRecord auditRecord = job.getAuditRecord();
			auditRecord.setDestinationName(ftpDest.getName());
			auditRecord.setDestinationLocation(ftpDest.getLocation());
			auditRec = job.getHistoryEntry();
			auditRec.setUploading(true);
		}
		
		checkConnected();
		boolean success = connector.upload(localFile.getFile(), filePath, overwrite);
		expectedSize = localFile.getSize();

		if (dest.getVerifyMode() == VerifyMode.SIZE)
		{
			try
			{
				// The size is read back from the server. An IOException or -1 makes the upload
				// unverified rather than failed.
				fileSize = connector.getContentLength(filePath);
				verified = fileSize > -1;
			}
			catch (IOException ignored)
			{
				verified = false;
			}
			
			if(!verified) 
			{
				if (job != null)
				{
					job.logWarn("The size of the uploaded file " + filePath + " was not successfully verified");					
				}
			}
			else if (fileSize != expectedSize)
			{
				// A mismatch deletes the remote file and throws, even if the delete itself fails.
				String devMsg = "Uploaded file size (" + Long.toString(fileSize) +
						") does not match expected size (" + Long.toString(expectedSize) + ")";

				try
				{
					// A failed delete is logged, and the size error is still thrown.
					deleteFile(filePath);
					if (job != null)
					{
						job.logInfo("Uploaded file deleted: " + filePath);
					}
				}
				catch (IOException e)
				{
					if (job != null)
					{
						job.logSevere("Error deleting uploaded file " + filePath + " after file size error");						
					}
				}
				throw new IOException(devMsg);

			}
			else if (job != null)
			{
				job.logInfo("The size of the uploaded file " + filePath + " was successfully verified");					
			}
		}
		else
		{
			verified = false;			
		}
		
		// The audit record gets -1 when unverified and the measured size when verified.
		if (!verified)
		{
			if (auditRec != null)
				auditRec.setVerifiedSize(-1);
			if ((dest.getVerifyMode() == VerifyMode.SIZE) && (job != null))
				job.logWarn("The size of the uploaded file " + filePath + " was not successfully verified");									
					
		}
		else if (auditRec != null)
				auditRec.setVerifiedSize(fileSize);
		
		if (auditRec != null)
		{
			auditRec.setFinished(true);
			auditRec.setSuccessful(success);
		}
		
		return null;
	}

	@Override
	public void makeDir(String absPath)
	{
		// Do nothing for HTTP
	}

	@Override
	public void removeDir(String absPath)
	{
		// Do nothing for HTTP		
	}

	/**
	 * Static setting passed to HttpUtil; AgentFactory.configureConnections calls it.
	 */
	public static void configureHttp(int debugLevel)
	{
		HttpUtil.setDebugLevel(debugLevel);
	}
	
	protected void checkConnected() throws IOException
	{
		if (connector == null)
		{
			hadError = true;
			throw new IOException("HTTP agent is not connected");
		}
	}

	private void doConnect() throws IOException
	{
		checkConnected();
		try
		{
			connector.start(replace);
		}
		catch (IOException e)
		{
			hadError = true;
			throw e;
		}
	}

	protected void resetDirectory()throws IOException
	{
		checkConnected();
		connector.setRemotePath(null);
	}

	/**
	 * Sets the connection's remote path, which resetDirectory later clears to null.
	 */
	protected void enterSubDirectory(String subDir) throws IOException
	{
		checkConnected();
		connector.setRemotePath(subDir);		
	}
}
