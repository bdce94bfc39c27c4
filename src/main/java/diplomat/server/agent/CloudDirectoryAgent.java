/*
 * Moves files to and from cloud storage through a CloudConnector built in the constructor. After
 * each transfer it checks the result by size or by SHA-256, depending on the spec's verify mode.
 * download and upload leave their outcome in verified, fileSize and expectedSize, so the getters
 * report only the latest transfer. When a job is present, each transfer records its source or
 * destination on the job's audit record. Subdirectory wrappers move the connector's remote path
 * through enterSubDirectory and resetDirectory.
 */
package diplomat.server.agent;

import diplomat.common.AuditRecord;
import diplomat.common.DatabaseSpec;
import diplomat.common.FileFormat;
import diplomat.common.FileRecord;
import diplomat.common.Fingerprints;
import diplomat.common.KeyIdFormatter;
import diplomat.common.ListResult;
import diplomat.common.VerifyMode;
import diplomat.common.CloudSpec;
import diplomat.server.cloud.CloudConnector;
import diplomat.server.cloud.CloudConnectorFactory;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Cloud Storage Agent
 */

class CloudDirectoryAgent implements Agent
{
	private Transaction job;
	private CloudSpec dest;
	private CloudConnector connector;
	private DatabaseSpec target;
	private boolean replace;
	private boolean hadError;
	private boolean verified;
	/**
	 * -1 means unknown. It stays -1 until a transfer sets a measured size.
	 */
	private long fileSize;
	private long expectedSize;

	/**
	 * Creates cloud storage agent
	 */
	public CloudDirectoryAgent(Transaction transaction, CloudSpec spec, 
			boolean replaceFiles)
	{
		job = transaction;
		dest = spec;
		// The connector exists from construction on. checkConnected only tests it for null, so it
		// passes even before start has run.
		connector = CloudConnectorFactory.create(transaction, spec);
		// The spec's target must be a DatabaseSpec, or construction fails with ClassCastException.
		target = (DatabaseSpec) dest.getTarget();
		replace = replaceFiles;
		hadError = false;

		verified = false;
		fileSize = -1;
		expectedSize = -1;
	}

	@Override
	public void disconnect()
	{
		// Any IOException, including the one for a missing connector, is swallowed, so disconnect
		// never reports an IOException.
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
		// Identical to connect: it calls start on the same connector again.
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
	 * The expectedSize parameter shadows the field, hence this.expectedSize below. The file is
	 * fetched to a local File, checked according to the verify mode, and returned as a source
	 * handle.
	 */
	@Override
	public FileHandle download(String fileName, long expectedSize, FileFormat format, boolean dryRun) 
			throws IOException
	{
		if (job != null)
		{
			AuditRecord auditRecord = job.getAuditRecord();
			auditRecord.setSourceName(target.getName());
			auditRecord.setSourceLocation(target.getLocation());
		}
		
		checkConnected();
		File localFile = connector.download(fileName);
		fileSize = localFile.length();
		this.expectedSize = expectedSize;
		
		// An expected size of -1 means unknown: the file is kept and only a warning is logged.
		// With an expected size of 2048 and a downloaded size of 2000, the local file is deleted
		// and an IOException is thrown.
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
		else if (dest.getVerifyMode() == VerifyMode.HASH)
		{
			// The connector's expected checksum is compared with a SHA-256 of the local file. If
			// there is no expected sum, or no SHA-256 digest is available, a warning is logged and
			// the file is kept unverified. A mismatch deletes the file and throws.
			verified = false;
			byte[] expectedSum = connector.getExpectedChecksum();
			if (expectedSum == null)
			{
				if (job != null)
				{
					job.logWarn("The checksum of the downloaded file " + fileName + " was not successfully verified becuase the cloud connector did not supply an expected checksum");					
				}
			}
			else
			{
				try
				{
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					Fingerprints.update(localFile, md);
					byte[] actualSum = md.digest();
					if (!Arrays.equals(expectedSum, actualSum))
					{
						String devMsg = "Downloaded file checksum (" + KeyIdFormatter.toHex(actualSum) +
								") does not match expected checksum (" + KeyIdFormatter.toHex(expectedSum) + ")";
						
						localFile.delete();
						throw new IOException(devMsg);
					}
					verified = true;
					if (job != null)
					{
						job.logInfo("The checksum of the downloaded file " + fileName + " was successfully verified");					
					}
				}
				catch (NoSuchAlgorithmException ignored)
				{
					if (job != null)
					{
						job.logWarn("The checksum of the downloaded file " + fileName + " was not successfully verified becuase server could not create a MessageDigest");
					}					
					
				}
			}
		}
		else
		{
			verified = false;			
		}
		// The handle is built with isSource true. It is also registered with the job's paging
		// phase.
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
		List result = new ArrayList();
		// Directory entries are dropped, so only file names are returned.
		List dirEntries = connector.list("");
		
		for (Iterator it = dirEntries.iterator(); it.hasNext();)
		{
			ListResult listEntry = (ListResult)it.next();
			if (!listEntry.isDirectory())
			{
				result.add(listEntry.getName());
			}
			
		}
		return result;
	}

	/**
	 * Steps run in a fixed order: audit fields, existence check, optional temporary name, upload,
	 * rename, then verification. The return value is always null.
	 */
	@Override
	public FileHandle upload(FileHandle localFile, String filePath, FileFormat format,
			boolean overwrite) throws IOException
	{
		FileRecord auditRec = null;

		if (job != null)
		{
			AuditRecord auditRecord = job.getAuditRecord();
			auditRecord.setDestinationName(target.getName());
			auditRecord.setDestinationLocation(target.getLocation());
			auditRec = job.getHistoryEntry();
			auditRec.setUploading(true);
		}
		
		checkConnected();
		// When overwrite is false, an existing file at the final path stops the upload with
		// FileExistsException before any data is sent.
		if (!overwrite)
		{
			if (connector.exists(filePath))
			{
				throw new FileExistsException("File already exists and overwrite is not specified - "
						+ filePath);
			}
		}
		boolean useTemp = false;
		String tempPath = filePath;
		// With a temporary file, the content is uploaded under a random name in the same directory
		// and then renamed to filePath. The rename's result replaces the upload's success flag. A
		// failed rename is rethrown as IOException naming both paths.
		if (dest.isUseTempFile())
		{
			tempPath = createTempPath(filePath);
			useTemp = true;
		}
		boolean success = connector.upload(localFile.getFile(), tempPath, overwrite);
		if (useTemp)
		{
			try
			{
				success = connector.rename(tempPath, filePath, overwrite);
				if (job != null)
				{
					job.logInfo("Temporary file renamed to: " + filePath);
				}
			}
			catch (IOException e)
			{
				throw new IOException("Temporary file was not renamed - " 
						+ tempPath + " to " + filePath + " - " + e.getMessage()); 
			}
		}
		// The expected size comes from the local handle, and it is recorded whatever the verify
		// mode.
		expectedSize = localFile.getSize();

		if (dest.getVerifyMode() == VerifyMode.SIZE)
		{
			// The connector reports the uploaded size, and -1 counts as unverified. A mismatch
			// deletes the remote file and throws, even if that delete fails.
			fileSize = connector.getUploadedSize();
			verified = fileSize > -1;
			
			if(!verified) 
			{
				if (job != null)
				{
					job.logWarn("The size of the uploaded file " + filePath + " was not successfully verified");					
				}
			}
			else
			{
				if (fileSize != expectedSize)
				{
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
				if (job != null)
				{
					job.logInfo("The size of the uploaded file " + filePath + " was successfully verified");					
				}
			}
		}
		else if (dest.getVerifyMode() == VerifyMode.HASH)
		{
			verified = false;
			// The checksum the connector reports for the stored file is compared with a SHA-256
			// computed locally. A null sum or a missing algorithm only logs a warning.
			byte[] actualSum = connector.getActualChecksum();
			if (actualSum == null)
			{
				if (job != null)
				{
					job.logWarn("The checksum of the uploaded file " + filePath + " was not successfully verified becuase the cloud connector did not supply an actual checksum");					
				}
			}
			else
			{
				try
				{
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					Fingerprints.update(localFile.getFile(), md);
					byte[] calcSum = md.digest();
					if (!Arrays.equals(calcSum, actualSum))
					{
						String devMsg = "Uploaded file checksum (" + KeyIdFormatter.toHex(actualSum) +
								") does not match expected checksum (" + KeyIdFormatter.toHex(calcSum) + ")";
						
						try
						{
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
					// A matching checksum shows that the uploaded file has the local file's size.
					verified = true;
					fileSize = expectedSize;
					if (job != null)
					{
						job.logInfo("The checksum of the uploaded file " + filePath + " was successfully verified");					
					}
				}
				catch (NoSuchAlgorithmException ignored)
				{
					if (job != null)
					{
						job.logWarn("The checksum of the uploaded file " + filePath + " was not successfully verified becuase server could not create a MessageDigest");
					}					
				}
			}
		}
		else
		{
			verified = false;			
		}
		
		// The audit record exists only when a job is present. A verified size is recorded only
		// after a successful size or checksum check.
		if (auditRec != null)
		{
			if (verified)
				auditRec.setVerifiedSize(fileSize);
			auditRec.setFinished(true);
			auditRec.setSuccessful(success);
		}
		
		return null;
	}

	@Override
	public void makeDir(String absPath)
	{
		// Do nothing for Cloud
	}

	@Override
	public void removeDir(String absPath)
	{
		// Do nothing for Cloud		
	}

	/**
	 * A null connector marks the agent as errored before throwing.
	 */
	protected void checkConnected() throws IOException
	{
		if (connector == null)
		{
			hadError = true;
			throw new IOException("Cloud is not connected");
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

	/**
	 * Keeps the directory part of filePath and replaces the last segment with prefix, random UUID
	 * and suffix. For "out/data.csv" the result is "out/" plus that name. For "data.csv", which
	 * has no slash, it is the bare name.
	 */
	protected String createTempPath(String filePath)
	{
		String basename = dest.getTempPrefix() + UUID.randomUUID().toString() + dest.getTempSuffix();
		int pos = filePath.lastIndexOf("/");
		if (pos > -1)
		{
			String directory = filePath.substring(0,pos);
			return directory + "/" + basename;
		}
		else
		{
			return basename;
		}	
	}

	/**
	 * Clears the remote path that enterSubDirectory set.
	 */
	protected void resetDirectory()throws IOException
	{
		checkConnected();
		connector.setRemotePath(null);
	}

	protected void enterSubDirectory(String subDir) throws IOException
	{
		checkConnected();
		connector.setRemotePath(subDir);		
	}
}
