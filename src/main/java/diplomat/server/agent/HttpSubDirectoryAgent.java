package diplomat.server.agent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/***
 * Subdirectory of HTTP Agent
 */

class HttpSubDirectoryAgent implements SubDirectoryAgent
{
	private HttpDirectoryAgent parent;

	/**
	 * Constructs subdirectory HTTP agent
	 */
	public HttpSubDirectoryAgent(Agent parentAgent, String subDir) throws IOException
	{
		// Only an HttpDirectoryAgent parent is accepted. The subdirectory is entered on
		// construction and stays set on the shared parent until leave.
		if (!(parentAgent instanceof HttpDirectoryAgent))
		{
			throw new IOException("Parent of HttpSubDirectoryAgent must be HttpDirectoryAgent: " +parentAgent.getClass().getName());
		}
		parent = (HttpDirectoryAgent)parentAgent;
		parent.enterSubDirectory(subDir);
	}
	
	@Override
	public void leave() throws IOException
	{
		// resetDirectory sets the connector's remote path to null, undoing the subdirectory.
		parent.resetDirectory();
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
	public String getVersion()
	{
		return parent.getVersion();
	}

	@Override
	public Date getModifiedDate(String filePath) throws IOException
	{
		return parent.getModifiedDate(filePath);
	}

	@Override
	public List listFilenames()
	{
		// HTTP has no directory listing, so the parent throws UnsupportedOperationException.
		return parent.listFilenames();
	}
}
