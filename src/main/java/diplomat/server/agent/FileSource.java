package diplomat.server.agent;

import java.io.File;

/**
 * Abstraction shared between Agents
 */

public interface FileSource
{
	/**
	 * Provides the native file
	 */
	File getFile();
}
