/*
 * Wraps a FileSystemDirectoryAgent for work inside one subdirectory. Construction enters subDir on
 * the parent, every query is delegated, and leave resets the parent's directory. The state is held
 * on the parent, so nothing here tracks the path. leave, getSize and getModifiedDate declare no
 * IOException, unlike the cloud wrapper.
 */
package diplomat.server.agent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * File System Transfer for Subdirectories
 */

class FileSystemSubDirectoryAgent implements SubDirectoryAgent
{
	private FileSystemDirectoryAgent parent;

	/**
	 * Constructs subdirectory using filesystem transfer
	 */
	public FileSystemSubDirectoryAgent(Agent parentAgent, String subDir) throws IOException
	{
		if (!(parentAgent instanceof FileSystemDirectoryAgent))
		{
			throw new IOException("Parent of FileSystemSubDirectoryAgent must be FileSystemDirectoryAgent: " +parentAgent.getClass().getName());
		}
		parent = (FileSystemDirectoryAgent)parentAgent;
		parent.enterSubDirectory(subDir);
	}
	
	@Override
	public void leave()
	{
		parent.resetDirectory();
	}

	@Override
	public void checkConnected() throws IOException
	{
		parent.checkConnected();
	}

	@Override
	public long getSize(String filePath) 
	{
		return parent.getSize(filePath);
	}

	@Override
	public String getVersion() 
	{
		return parent.getVersion();
	}

	@Override
	public Date getModifiedDate(String filePath)
	{
		return parent.getModifiedDate(filePath);
	}

	@Override
	public List listFilenames() throws IOException
	{
		return parent.listFilenames();
	}

}
