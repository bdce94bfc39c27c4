/*
 * Serializes ints, strings and BigIntegers into one byte array through a DataOutputStream over an
 * in-memory buffer. Strings and BigIntegers are written as a 4-byte big-endian length followed by
 * their bytes.
 */
package diplomat.server.managers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Builds a byte array from ints and length-prefixed values.
 */
class ByteWriter
{
	private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
	private final DataOutputStream _writer = new DataOutputStream( _buffer );

	public ByteWriter()
	{
		super();
	}

	public byte[] toBytes()
		throws IOException
	{
		// Flushing first makes sure that every byte written so far is in the buffer before it is
		// copied.
		_writer.flush();
		return _buffer.toByteArray();
	}

	public void writeBigInteger(BigInteger value)
		throws IOException
	{
		// toByteArray gives minimal two's-complement bytes, so 255 becomes 00 FF and is written as
		// length 2, then those two bytes.
		byte[] bytes = value.toByteArray();
		writeInt( bytes.length );
		_writer.write( bytes );
	}

	public void writeInt(int value)
		throws IOException
	{
		_writer.writeInt( value );
	}

	public void writeString(String msg)
		throws IOException
	{
		// getBytes() uses the platform default charset, so the length prefix counts encoded bytes,
		// not characters.
		byte[] bytes = msg.getBytes();
		writeInt( bytes.length );
		_writer.write( bytes );
	}
}
