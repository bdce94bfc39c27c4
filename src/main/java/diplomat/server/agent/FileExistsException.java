package diplomat.server.agent;

import java.io.IOException;

/**
 * Exception thrown when overwrite is not specified for transfers, and where the file exists at
 * destination
 */
public class FileExistsException extends IOException
{
	/**
	 * Extends IOException, so callers catching IOException also catch this.
	 */
	public FileExistsException(String msg)
	{
		super(msg);
	}
}
