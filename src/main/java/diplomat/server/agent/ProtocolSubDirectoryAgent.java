/*
 * Gives a view of one subdirectory of an FtpTransfer agent: the constructor sets the parent's
 * current directory, each query is passed straight to that same parent, and leave clears the
 * directory again. Because the parent is shared, its other commands also run inside the
 * subdirectory until leave is called.
 */
package diplomat.server.agent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Subdirectory of an FTP, FTPS or SFTP agent
 */
class ProtocolSubDirectoryAgent implements SubDirectoryAgent
{
	private FtpTransfer parent;

	/**
	 * Constructs subdirectory over the FTP agent; later commands run inside it until leave
	 */
	public ProtocolSubDirectoryAgent(Agent parentAgent, String subDir) throws IOException
	{
		// Any other agent type is refused with an IOException before the parent's directory is
		// touched.
		if (!(parentAgent instanceof FtpTransfer))
		{
			throw new IOException("Parent of ProtocolSubDirectoryAgent must be FtpTransfer: " +parentAgent.getClass().getName());
		}
		parent = (FtpTransfer)parentAgent;
		parent.setCurrentDirectory(subDir);
	}

	@Override
	public void leave()
	{
		parent.clearCurrentDirectory();
	}

	@Override
	public void checkConnected() throws IOException
	{
		parent.checkConnected();
	}

	@Override
	public long getSize(String filePath) throws IOException
	{
		return parent.getSize(filePath);
	}

	@Override
	public String getVersion() throws IOException
	{
		return parent.getVersion();
	}

	@Override
	public Date getModifiedDate(String filePath) throws IOException
	{
		return parent.getModifiedDate(filePath);
	}

	@Override
	public List listFilenames() throws IOException
	{
		return parent.listFilenames();
	}
}
