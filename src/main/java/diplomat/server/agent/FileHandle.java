/*
 * Is the file interface that agents and AgentFactory.transfer work through. transfer calls open on
 * both handles, then calls read until it returns -1 and passes each filled part of the buffer to
 * write. getSize feeds the threshold check.
 */
package diplomat.server.agent;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Abstraction for File Handle.
 */

public interface FileHandle
{
	void close();

	boolean isDirectory();

	/**
	 * Checks existence
	 */
	boolean exists();

	File getFile();
	
	/**
	 * Provides name
	 */
	String getName();

	boolean isReadable();

	boolean isWritable();

	/**
	 * Provides actual size of file
	 */
	long getSize() throws IOException;

	void setFlags(boolean isReadable, boolean isWritable) throws IOException;

	void setOptions(boolean recursive, boolean force) throws IOException;

	boolean isEmpty();

	int read(byte buffer[]) throws IOException;

	boolean copyFrom(FileHandle from) throws IOException;

	void open() throws IOException;

	void setModified(Date inDate);


	void write(byte buffer[], int offset, int numBytes) throws IOException;
}
