/*
 * Collects written bytes into a linked list of byte-array chunks, so output can grow without
 * copying earlier data. Writes go into the current buffer. When it lacks room, flush() appends the
 * used part to the list through tail and adds its count to totalFlushed, and a new chunk of at
 * least minChunkSize bytes is allocated. useBuffer() can redirect writes into a caller's array,
 * and toByteArray() joins the flushed chunks starting from head. No method synchronizes, and
 * buffer and count are public, so calls on one instance must not overlap.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkedOutputStream
extends OutputStream
{

	public ChunkedOutputStream()
	{
    	reset();
	}

    /**
     * Drops any existing chunks and starts again with an empty head node that holds no data, so
     * tail always has a node to link after. Integer.MIN_VALUE is the value used throughout for "no
     * mark".
     */
    public final void reset()
    {
        if (this.head != null)
        	this.head.clear();

    	this.head = new ByteChunkList(null, 0, null);
    	this.tail = this.head;
    	this.buffer = null;
        this.count = 0;
        this.currentBuffer = null;
        this.mark = 0x80000000;
        this.totalFlushed = 0;
        this.minChunkSize = 64;
    }

    /**
     * The current buffer is flushed first, so its bytes are recorded before writes are redirected.
     * Writing in the caller's array then continues from the given count.
     */
    public final void useBuffer(final byte[] buffer, final int count)
    {
    	/**
    	 * Writes go to the given buffer until restoreBuffer() is called
    	 */

    	this.flush();

    	// A mark is recorded only when none is pending, so nested redirects keep the first saved
    	// position.
    	if (this.mark == 0x80000000)
    	{
	        this.mark = this.count;
		}

    	this.buffer = buffer;
    	this.count = count;
    }

    /**
     * Sends writes back to currentBuffer at the saved position and clears the mark.
     */
    public final void restoreBuffer()
    {
    	this.count = this.mark;
    	this.buffer = this.currentBuffer;
    	this.mark = 0x80000000;
	}

    /**
     * Releases the chunks and drops head and tail. toByteArray() cannot be used again until
     * reset() builds a new head.
     */
    public final void dispose()
    {
        this.buffer = null;
        if (this.head != null)
        	this.head.clear();
        this.head = null;
        this.tail = null;
    }


    /**
     * Writes out a 32-bit integer in big-endian order.
     */
    public final void writeInt(int value)
    {
        // Reserves four bytes, then fills them from the last one backwards, taking the lowest byte
        // each time. For example, 0x01020304 is stored as 01 02 03 04.
        this.ensureCapacity(4);
        this.count += 4;
        this.buffer[this.count - 1] = (byte) value;
        value >>>= 8;
        this.buffer[this.count - 2] = (byte) value;
        value >>>= 8;
        this.buffer[this.count - 3] = (byte) value;
        value >>>= 8;
        this.buffer[this.count - 4] = (byte) value;
    }

    /**
     * When free space is short, the current buffer is flushed, leaving its unused end behind, and
     * a chunk of max(minChunkSize, newSpace) bytes is allocated. With the default of 64, a 4-byte
     * request gets a 64-byte chunk.
     */
    private void ensureCapacity(final int newSpace)
    {
        int remaining;
        if ((remaining = this.remaining()) < newSpace)
        {
            if (this.buffer != null)
            	this.flush();
            allocate(Math.max(this.minChunkSize, newSpace));
        }
    }

    /**
     * Any current buffer is flushed first so its bytes are kept. Setting both buffer and
     * currentBuffer to the new array marks it as owned by this stream.
     */
    public final void allocate(final int size)
    {
    	if (this.buffer != null)
    		this.flush();
        this.currentBuffer = this.buffer = new byte[size];
        this.count = 0;
        this.mark = 0x80000000;
    }

    public final void flush()
    {
        if (this.buffer == null) return;
        // Only arrays allocated here are linked into the chunk list. A caller's array set by
        // useBuffer() is counted in totalFlushed but not linked.
        if (this.currentBuffer == this.buffer)
        {
        	this.tail = new ByteChunkList(this.buffer, this.count, this.tail);
        }
        this.totalFlushed += this.count;
        this.buffer = null;
        this.currentBuffer = null;
        this.mark = 0x80000000;
        this.count = 0;
    }

    public final void write(final byte[] buffer)
    {
        this.write(buffer, 0, buffer.length);
    }

    public final void write(final int i)
    {
        ensureCapacity(1);
        this.buffer[this.count++] = (byte) i;
    }

    /**
     * Reads once from the stream into the free part of the buffer
     *
     * @return Number of bytes read, or the stream's result if nothing was read
     */
    public final int readFrom(final InputStream is, final int minStep) throws IOException
    {
    	int read;
    	// A new chunk of at least minStep bytes is taken only when no space is free. A zero or
    	// negative result from the stream, such as -1 at end of stream, is returned without
    	// changing count.
    	if (this.remaining() <= 0)
    		this.ensureCapacity(minStep);

    	if ((read = is.read(this.buffer, this.count, this.remaining())) <= 0)
    		return read;
    	this.count += read;
    	return read;
    }

    public final void write(final byte[] buffer, int off, int length)
    {
        // Fast path: the whole block fits in the current buffer.
        if (this.buffer != null && this.buffer.length - this.count >= length)
        {
            System.arraycopy(buffer, off, this.buffer, this.count, length);
            this.count += length;
            return;
        }

    	if (this.buffer != null && this.buffer.length < this.count)
    	{
    		final int c;
    		c = Math.min(this.buffer.length - this.count, length);
            System.arraycopy(buffer, off, this.buffer, this.count, c);
            this.count += c;
            length -= c;
            off += c;
    	}

    	// The rest goes into a fresh chunk sized exactly to it, so a large write becomes one chunk
    	// rather than many of minChunkSize. allocate() resets count to 0, which is why count
    	// becomes length.
    	if (length > 0)
    	{
	        allocate(length);
	        System.arraycopy(buffer, off, this.buffer, this.count, length);
	        this.count = length;
        }
    }

    public final byte[] toByteArray()
    {
        // Only flushed bytes are joined. Bytes still in the current buffer are left out until
        // flush() is called.
        return this.head.toBytes(this.totalFlushed);
    }

    public final int size()
    {
        return this.totalFlushed + this.count;
    }

    private ByteChunkList head;
    private ByteChunkList tail;
    private byte[] currentBuffer;
    private int totalFlushed;
    /**
     * Saved count for restoreBuffer(). Integer.MIN_VALUE means no mark is pending.
     */
    private int mark;

    /**
     * Public so other code can read or fill the current buffer directly. remaining() derives the
     * free space from buffer and count.
     */
    public byte[] buffer;
    public int count;
    public int minChunkSize;

    private int remaining()
    {
    	if (this.buffer == null) return 0;
    	return this.buffer.length - this.count;
	}
}
