package lib;

import java.io.IOException;
import java.io.OutputStream;

public final class CrcOutputStream extends OutputStream
{
	/**
	 * crc is the running CRC-32 register before any final inversion. count is the total number of
	 * bytes written since the last reset.
	 */
	public int crc, count;

	private OutputStream out;
/** Shared across entire class.
 */
private static int[] crcTable = null;

/** Keeps track of how many instances still reference the crcTable. */
private static int users = 0;

private static final void buildCrcTable()
{
	/* Generate a crc for every 8-bit value */
	crcTable = new int[256];

	for ( int n = 0; n <= 255; n++ )
	{
		int crcn = n;

		for ( int k = 8; k > 0;) {
			// Uses the reflected CRC-32 polynomial 0xEDB88320, processing the least significant
			// bit first.
			if ( (crcn & 1) == 1 )  crcn = (crcn >>> 1) ^ 0xEDB88320;
			else                    crcn = (crcn >>> 1);
			k--;
		}
		crcTable[n] = crcn;
	}
}

public CrcOutputStream()
{
	reset();
}

/**
  Updates the CRC-32 state for <code>len</code> bytes starting at offset <code>off</code>
 in <code>data</code>.
 */
public final void write (byte[] data, int off, int len)
	throws IOException
{
	if (out != null)
		out.write(data, off, len);
	count += len;
	int j, k, crc, incCrc;

	/* Update the CRC-32 state */
	crc = this.crc;
	k = off;

	while (len-- != 0) {
	    // A sign-extended byte is harmless because only the low 8 bits of the xor are used.
	    incCrc = data[k++];
	    j = (crc ^ incCrc) & 0xFF;
	    crc = (crc >>> 8) ^ crcTable[j];
	}

	this.crc = crc;
}

public final void write (int data)
  throws IOException
{
  	if (out != null)
  		out.write(data);
	count++;
	int j, crc;

	/* Update the CRC-32 state. */
	crc = this.crc;
	j = (crc ^ data) & 0xFF;
	crc = (crc >>> 8) ^ crcTable[j];
	this.crc = crc;
}

/**
  Updates the CRC-32 state for the bytes contained in the specified array of bytes.
 */
public final void write(byte[] b)
throws IOException
{
  	if (out != null)
  		out.write(b);
  	count += b.length;

	int j, k, crc;

	/* Update the CRC-32 state */
	crc = this.crc;

	for ( k = 0; k < b.length;  ) {
	    j = (crc ^ b[k++]) & 0xFF;
	    crc = (crc >>> 8) ^ crcTable[j];
	}

	this.crc = crc;
} // write (byte[])

public final void flush()
{
}

public final void close()
	throws IOException
{
}

public final void setOutput (OutputStream out)
	throws IOException
{
	// close does nothing here, so the previous stream is simply dropped, not closed.
	if (this.out != null)
		close();
	this.out = out;
}

/** Drops this user's reference; the shared crcTable is freed when the
	last user is done.
 */
public final void release()
{
	out = null;
	users--;
	// Floors the count at 0, so an extra release does not make a later acquire skip building the
	// table.
	if (users <= 0)
	{
		crcTable = null;
		users = 0;
	}
}

/**
  Resets the CRC-32 state to the initial value.
 */
public final void reset()
{
	// Also detaches the output stream. The register starts with all bits set, as CRC-32 requires.
	out = null;
	crc = -1;
	count = 0;
}

/** Registers a user, building the shared crcTable on first use. */
public static void acquire()
{
	if (users == 0)
		buildCrcTable();
	users++;
}
} // Class CrcOutputStream
