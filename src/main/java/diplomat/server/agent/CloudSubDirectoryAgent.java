/*
 * Wraps a CloudDirectoryAgent so that callers work inside one subdirectory. Construction sets the
 * parent's remote path to subDir, every query is delegated to the parent, and leave resets the
 * path. Because the path lives on the parent, the parent's own operations also see the
 * subdirectory until leave is called.
 */
package diplomat.server.agent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/***
 * Subdirectory of Cloud Storage Agent
 */

class CloudSubDirectoryAgent implements SubDirectoryAgent
{
	private CloudDirectoryAgent parent;

	/**
	 * Constructs subdirectory cloud agent
	 */
	public CloudSubDirectoryAgent(Agent parentAgent, String subDir) throws IOException
	{
		// Any other agent type is rejected before the parent's path is changed.
		if (!(parentAgent instanceof CloudDirectoryAgent))
		{
			throw new IOException("Parent of CloudSubDirectoryAgent must be CloudDirectoryAgent: " +parentAgent.getClass().getName());
		}
		parent = (CloudDirectoryAgent)parentAgent;
		parent.enterSubDirectory(subDir);
	}
	
	@Override
	public void leave() throws IOException
	{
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
		return parent.listFilenames();
	}
}
