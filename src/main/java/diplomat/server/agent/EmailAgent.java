package diplomat.server.agent;

import diplomat.common.DestinationType;
import diplomat.common.FileFormat;
import diplomat.common.FtpSpec;
import diplomat.server.job.Transaction;
import diplomat.server.mail.ServerContext;
import diplomat.server.mail.TransferOwner;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * E-mail agent: a mailbox read over IMAP as a source, recipients reached over SMTP as a destination
 */
class EmailAgent implements Agent, TransferOwner
{
	/**
	 * Whether mail servers with certificates that cannot be checked are accepted
	 */
	private static boolean allowUntrustedCertificates = false;

	Transaction job;
	FtpSpec spec;
	ServerContext config;
	private DestinationType type;
	private boolean replace;
	private boolean verified;
	private long fileSize;
	private long expectedSize;

	/**
	 * Creates e-mail agent
	 */
	public EmailAgent(Transaction transaction, FtpSpec mailSpec, DestinationType destType,
			boolean replaceFiles)
	{
		job = transaction;
		spec = mailSpec;
		type = destType;
		replace = replaceFiles;
		// A transfer that names no recipient goes to the first of the spec's addresses
		List addresses = mailSpec.getRecipientAddresses();
		config = new ServerContext((addresses == null || addresses.isEmpty()) ? null : (String) addresses.get(0));

		verified = false;
		fileSize = -1;
		expectedSize = -1;
	}

	public static void configure(boolean allowUntrustedCert)
	{
		allowUntrustedCertificates = allowUntrustedCert;
	}

	@Override
	public void connect() throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public void reconnect() throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public void disconnect() throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public boolean deleteFile(String filePath) throws IOException
	{
		throw new UnsupportedOperationException("pending");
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

	@Override
	public FileSource getFileSource()
	{
		return null;
	}

	@Override
	public FileHandle download(String fileName, long expectedSize, FileFormat format, boolean dryRun)
			throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public long getSize(String fileName) throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	@Override
	public Date getModifiedDate(String filePath) throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public boolean isResumable()
	{
		return false;
	}

	@Override
	public List listFilenames() throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public FileHandle upload(FileHandle fromCli, String filePath, FileFormat format,
			boolean overwrite) throws IOException
	{
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public void makeDir(String absPath)
	{
		// Do nothing for email
	}

	@Override
	public void removeDir(String absPath)
	{
		// Do nothing for email
	}
}
