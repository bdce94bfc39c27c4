package diplomat.server.agent;

import diplomat.common.DestinationType;
import diplomat.common.FileFormat;
import diplomat.common.FtpSpec;
import diplomat.server.ServerPaths;
import diplomat.server.job.Transaction;
import diplomat.server.mail.ServerContext;
import diplomat.server.mail.SmtpProtocol;
import diplomat.server.mail.TransferOwner;
import diplomat.server.mail.imap.ImapProtocol;
import diplomat.server.managers.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * E-mail agent: a mailbox read over IMAP as a source, recipients reached over SMTP as a destination.
 * The servers are the ones the server settings name. As a source, the files are the attachments
 * of the messages from the spec's sender ("&lt;ANY&gt;" or blank for anyone); as a destination,
 * each file goes as an attachment to the spec's recipients.
 */
class EmailAgent implements Agent, TransferOwner
{
	/**
	 * The sender address that takes mail from anyone
	 */
	private static final String ANY_SENDER = "<ANY>";

	/**
	 * Whether mail servers with certificates that cannot be checked are accepted
	 */
	private static boolean allowUntrustedCertificates = false;

	Transaction job;
	FtpSpec spec;
	ServerContext config;
	private DestinationType type;
	private boolean verified;
	private long fileSize;
	private long expectedSize;

	// Source side: the open mailbox and the attachments found in it, by file name
	private Store store = null;
	private Folder folder = null;
	private Map attachments = null;

	/**
	 * Creates e-mail agent
	 */
	public EmailAgent(Transaction transaction, FtpSpec mailSpec, DestinationType destType,
			boolean replaceFiles)
	{
		job = transaction;
		spec = mailSpec;
		type = destType;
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

	/**
	 * A source opens the mailbox folder (the spec's destination, else INBOX); a destination only
	 * checks that an SMTP server is set, as each file is sent on its own connection.
	 */
	@Override
	public void connect() throws IOException
	{
		if (type != DestinationType.SOURCE)
		{
			new SmtpProtocol(getServer(false), config).createSession(allowUntrustedCertificates);
			return;
		}
		disconnect();
		ImapProtocol imap = new ImapProtocol(getServer(true), config);
		store = imap.openStore(imap.createSession(allowUntrustedCertificates));
		String name = spec.getDestination();
		if (name == null || name.trim().length() == 0)
			name = "INBOX";
		try
		{
			folder = store.getFolder(name.trim());
			folder.open(Folder.READ_WRITE);
		}
		catch (MessagingException e)
		{
			disconnect();
			throw new IOException("Cannot open mail folder " + name + ": " + e.getMessage(), e);
		}
		logInfo("Connected to mail folder " + name);
	}

	@Override
	public void reconnect() throws IOException
	{
		connect();
	}

	/**
	 * Messages marked deleted are expunged when the folder closes.
	 */
	@Override
	public void disconnect() throws IOException
	{
		attachments = null;
		try
		{
			if (folder != null && folder.isOpen())
				folder.close(true);
			if (store != null)
				store.close();
		}
		catch (MessagingException e)
		{
			throw new IOException("Error closing mail folder: " + e.getMessage(), e);
		}
		finally
		{
			folder = null;
			store = null;
		}
	}

	@Override
	public boolean isConnected()
	{
		return type != DestinationType.SOURCE || (folder != null && folder.isOpen());
	}

	/**
	 * Marks the message that carries the attachment deleted.
	 */
	@Override
	public boolean deleteFile(String filePath) throws IOException
	{
		Part part = findAttachment(filePath);
		try
		{
			Message message = (Message) ((MimeBodyPart) part).getParent().getParent();
			message.setFlag(Flags.Flag.DELETED, true);
			return true;
		}
		catch (MessagingException e)
		{
			throw new IOException("Cannot delete the message of " + filePath + ": " + e.getMessage(), e);
		}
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

	/**
	 * Saves the attachment to a local temporary file; a known expected size must match.
	 */
	@Override
	public FileHandle download(String fileName, long expectedSize, FileFormat format, boolean dryRun)
			throws IOException
	{
		Part part = findAttachment(fileName);
		this.expectedSize = expectedSize;
		verified = false;
		File local = File.createTempFile("mail", null, ServerPaths.getTempDirectory());
		try
		{
			fileSize = save(part, local);
		}
		catch (IOException e)
		{
			local.delete();
			throw e;
		}
		if (expectedSize >= 0)
		{
			if (fileSize != expectedSize)
			{
				local.delete();
				throw new IOException("Downloaded file size (" + fileSize
						+ ") does not match expected size (" + expectedSize + ")");
			}
			verified = true;
		}
		logInfo("Saved attachment " + fileName + " (" + fileSize + " bytes)");
		FileHandle result = AgentFactory.createFileHandle(local, true);
		if (job != null)
			job.getPagingPhase().addFile(local);
		return result;
	}

	/**
	 * The decoded size of the attachment.
	 */
	@Override
	public long getSize(String fileName) throws IOException
	{
		Part part = findAttachment(fileName);
		try (InputStream in = part.getInputStream())
		{
			return in.transferTo(OutputStream.nullOutputStream());
		}
		catch (MessagingException e)
		{
			throw new IOException("Cannot read attachment " + fileName + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	/**
	 * When the message carrying the attachment was sent, else received.
	 */
	@Override
	public Date getModifiedDate(String filePath) throws IOException
	{
		Part part = findAttachment(filePath);
		try
		{
			Message message = (Message) ((MimeBodyPart) part).getParent().getParent();
			Date date = message.getSentDate();
			return date != null ? date : message.getReceivedDate();
		}
		catch (MessagingException e)
		{
			throw new IOException("Cannot read the date of " + filePath + ": " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isResumable()
	{
		return false;
	}

	/**
	 * The file names of the attachments of the sender's messages; of two attachments with one
	 * name, the earlier message's is taken.
	 */
	@Override
	public List listFilenames() throws IOException
	{
		if (folder == null)
			throw new IOException("Mail folder is not open");
		Map found = new LinkedHashMap();
		try
		{
			Message[] messages = folder.getMessages();
			for (int i = 0; i < messages.length; i++)
			{
				if (messages[i].isSet(Flags.Flag.DELETED) || !isFromSender(messages[i]))
					continue;
				Object content = messages[i].getContent();
				if (!(content instanceof Multipart))
					continue;
				Multipart multipart = (Multipart) content;
				for (int p = 0; p < multipart.getCount(); p++)
				{
					Part part = multipart.getBodyPart(p);
					String name = part.getFileName();
					if (name != null && name.length() > 0 && !found.containsKey(name))
						found.put(name, part);
				}
			}
		}
		catch (MessagingException e)
		{
			throw new IOException("Cannot list the mail folder: " + e.getMessage(), e);
		}
		attachments = found;
		return new ArrayList(found.keySet());
	}

	/**
	 * Sends the file as an attachment, under the name given, to the spec's recipients (else to its
	 * destination address).
	 */
	@Override
	public FileHandle upload(FileHandle localFile, String filePath, FileFormat format,
			boolean overwrite) throws IOException
	{
		TransferTask task = new TransferTask(this, localFile.getFile().getAbsolutePath(), filePath, job);
		SmtpProtocol smtp = new SmtpProtocol(getServer(false), config);
		Session session = smtp.createSession(allowUntrustedCertificates);
		MimeMessage message = new MimeMessage(session);
		expectedSize = localFile.getSize();
		verified = false;
		try
		{
			String from = ConfigManager.getInstance().getAdministratorEmail();
			if (from != null && from.trim().length() > 0)
				message.setFrom(new InternetAddress(from.trim(), task.getDisplayName()));
			else
				message.setFrom();
			List recipients = spec.getRecipientAddresses();
			if (recipients == null || recipients.isEmpty())
			{
				recipients = new ArrayList();
				if (task.getDestination() != null)
					recipients.add(task.getDestination());
			}
			if (recipients.isEmpty())
				throw new IOException("No recipient for " + filePath);
			for (Iterator it = recipients.iterator(); it.hasNext();)
				message.addRecipient(Message.RecipientType.TO, new InternetAddress((String) it.next()));
			message.setSubject(filePath);
			message.setSentDate(new Date());
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText("File " + filePath + " is attached.", "UTF-8");
			multipart.addBodyPart(text);
			for (Iterator it = task.getEntries().iterator(); it.hasNext();)
			{
				NamedPath entry = (NamedPath) it.next();
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(new File(entry.getPath()));
				attachment.setFileName(entry.getName());
				multipart.addBodyPart(attachment);
			}
			message.setContent(multipart);
		}
		catch (MessagingException e)
		{
			throw new IOException("Error composing e-mail for " + filePath + ": " + e.getMessage(), e);
		}
		smtp.send(message);
		fileSize = localFile.getSize();
		logInfo("Sent " + filePath + " to " + spec.getRecipientAddresses());
		return localFile;
	}

	private static diplomat.common.MailServerSettings getServer(boolean imap)
	{
		return imap ? ConfigManager.getInstance().getConfiguration().getImapServer()
				: ConfigManager.getInstance().getConfiguration().getSmtpServer();
	}

	private boolean isFromSender(Message message) throws MessagingException
	{
		String sender = spec.getSenderAddress();
		if (sender == null || sender.trim().length() == 0 || sender.trim().equalsIgnoreCase(ANY_SENDER))
			return true;
		Address[] from = message.getFrom();
		for (int i = 0; from != null && i < from.length; i++)
		{
			if (from[i] instanceof InternetAddress
					&& sender.trim().equalsIgnoreCase(((InternetAddress) from[i]).getAddress()))
				return true;
		}
		return false;
	}

	private Part findAttachment(String fileName) throws IOException
	{
		if (attachments == null)
			listFilenames();
		Part part = (Part) attachments.get(fileName);
		if (part == null)
			throw new IOException("No attachment named " + fileName + " in the mail folder");
		return part;
	}

	private static long save(Part part, File file) throws IOException
	{
		try (InputStream in = part.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			return in.transferTo(out);
		}
		catch (MessagingException e)
		{
			throw new IOException("Cannot read attachment: " + e.getMessage(), e);
		}
	}

	private void logInfo(String msg)
	{
		if (job != null)
			job.logInfo(msg);
	}
}
