package diplomat.server.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * FileHandle over a file or directory on the server's own disk
 */
class LocalFileHandle implements FileHandle
{
	private File file;
	private boolean isSource;
	private boolean recursive;
	private boolean force;
	private InputStream in;
	private OutputStream out;

	/**
	 * A source handle is opened for reading, any other for writing
	 */
	public LocalFileHandle(String filePath, boolean isSource)
	{
		file = new File(filePath);
		this.isSource = isSource;
		recursive = false;
		force = true;
	}

	@Override
	public void close()
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}
		catch (IOException ignored)
		{
			// Nothing more can be done with a stream that fails to close
		}
		in = null;
		out = null;
	}

	@Override
	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public File getFile()
	{
		return file;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public boolean isReadable()
	{
		return file.canRead();
	}

	@Override
	public boolean isWritable()
	{
		// A file that does not exist yet is writable when its directory is
		if (!file.exists())
		{
			File parent = file.getAbsoluteFile().getParentFile();
			return parent != null && parent.canWrite();
		}
		return file.canWrite();
	}

	@Override
	public long getSize() throws IOException
	{
		if (out != null)
		{
			out.flush();
		}
		if (!file.exists())
		{
			throw new IOException("File not found: " + file.getPath());
		}
		return file.length();
	}

	@Override
	public void setFlags(boolean isReadable, boolean isWritable) throws IOException
	{
		if (!file.setReadable(isReadable) || !file.setWritable(isWritable))
		{
			throw new IOException("Cannot change the permissions of " + file.getPath());
		}
	}

	@Override
	public void setOptions(boolean recursive, boolean force) throws IOException
	{
		this.recursive = recursive;
		this.force = force;
	}

	@Override
	public boolean isEmpty()
	{
		if (file.isDirectory())
		{
			String[] names = file.list();
			return names == null || names.length == 0;
		}
		return file.length() == 0;
	}

	@Override
	public int read(byte buffer[]) throws IOException
	{
		if (in == null)
		{
			throw new IOException("File is not open for reading: " + file.getPath());
		}
		return in.read(buffer);
	}

	/**
	 * Copies a file, or with the recursive option a directory tree; without the force option an
	 * existing file is left alone and false is returned.
	 */
	@Override
	public boolean copyFrom(FileHandle from) throws IOException
	{
		return copy(from.getFile(), file);
	}

	@Override
	public void open() throws IOException
	{
		// A retry opens the handle again, so the previous stream is closed first
		close();
		if (isSource)
		{
			in = new FileInputStream(file);
		}
		else
		{
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs())
			{
				throw new IOException("Cannot create directory " + parent.getPath());
			}
			out = new FileOutputStream(file);
		}
	}

	@Override
	public void setModified(Date inDate)
	{
		if (inDate != null)
		{
			file.setLastModified(inDate.getTime());
		}
	}

	@Override
	public void write(byte buffer[], int offset, int numBytes) throws IOException
	{
		if (out == null)
		{
			throw new IOException("File is not open for writing: " + file.getPath());
		}
		out.write(buffer, offset, numBytes);
	}

	private boolean copy(File source, File target) throws IOException
	{
		if (source.isDirectory())
		{
			if (!recursive)
			{
				return false;
			}
			if (!target.exists() && !target.mkdirs())
			{
				throw new IOException("Cannot create directory " + target.getPath());
			}
			boolean result = true;
			File[] children = source.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					result &= copy(child, new File(target, child.getName()));
				}
			}
			return result;
		}
		if (target.exists() && !force)
		{
			return false;
		}
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
