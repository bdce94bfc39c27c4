package diplomat.server.agent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * A view of one subdirectory of an agent's directory; leave returns the agent to where it was.
 */
public interface SubDirectoryAgent
{
	void leave() throws IOException;

	void checkConnected() throws IOException;

	long getSize(String filePath) throws IOException;

	String getVersion() throws IOException;

	Date getModifiedDate(String filePath) throws IOException;

	List listFilenames() throws IOException;
}
