package diplomat.server.agent;

import diplomat.server.mail.PathEntry;

/**
 * A local file together with the name it is sent under
 */
class NamedPath implements PathEntry
{
	private String path;
	private String name;

	public NamedPath(String filePath, String fileName)
	{
		path = filePath;
		name = fileName;
	}

	@Override
	public String getPath()
	{
		return path;
	}

	public String getName()
	{
		return name;
	}
}
