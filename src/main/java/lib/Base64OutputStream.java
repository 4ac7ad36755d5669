package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes data as Base64 in lines of 76 characters.
 */
public final class Base64OutputStream extends OutputStream {
	private byte[] encodeBuffer = new byte[256];
	private int totalBytes;
	private int bufferTail;
	private int bufferHead;
	private int bitBuffer;
	private int bitCount;
	private int lineLength;
	/**
	 * Destination of encoded text; write and flush rely on it being set through setOutput.
	 */
	private OutputStream out;

	public Base64OutputStream() {
		reset();
	}

	public final void write(byte[] data, int off, int len) throws IOException {
		while (len-- > 0) {
			// Encode once more than 16 bits wait, so the next 8 bits still fit in the 32-bit
			// buffer below bit 24.
			if (bitCount > 16) {
				encodeAvailable();
			}
			bitBuffer |= (data[off++] & 0xFF) << (24 - bitCount);
			bitCount += 8;
			totalBytes++;
		}
	}

	public final void write(int data) throws IOException {
		if (bitCount > 16) {
			encodeAvailable();
		}
		bitBuffer |= (data & 0xFF) << (24 - bitCount);
		bitCount += 8;
		totalBytes++;
	}

	/**
	 * Use locals to avoid repeated field read/write.
	 */
	private void encodeAvailable() throws IOException {
		int count = bitCount;
		int enc = bufferHead;
		int buf = bitBuffer;
		byte[] data = encodeBuffer;
		// make sure we have room to add 4 bytes
		if (data.length - ((enc - bufferTail) & 0xFF) < 5) {
			writeLines();
		}

		while (count >= 6) {
			// The top 6 bits of the left-aligned buffer form the next sextet; the byte cast keeps
			// 0 to 63 non-negative.
			data[(enc++) & 0xFF] = encodeSextet((byte) (buf >>> 26));
			count -= 6;
			buf <<= 6;
		}
		bitBuffer = buf;
		bitCount = count;
		bufferHead = enc;
	}

	private static byte encodeSextet(byte s) {
		byte r;
		// Filter for [0, 25]: A-Z.
		if (s <= 25) {
			r = (byte) (s + 65);
		}
		else if (s <= 51) { // a-z, (+6), 26-51 maps to 97-122
			// 26 plus 71 gives 97, which is 'a'.
			r = (byte) (s + 71);
		}
		else if (s <= 61) { // 52-61 maps to 48-57
			r = (byte) (s - 4);
		}
		else if (s == 62) { // 62 maps to 43
			r = (byte) 43; // '+'
		}
		else { // 63 maps to 47
			r = (byte) 47; // '/'
		}
		return r;
	}

	private void reset() {
		bitCount = 0;
		bitBuffer = 0;
		bufferHead = 0;
		bufferTail = 0;
		lineLength = 0;
		totalBytes = 0;
	}

	public final void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	/**
	 * Writes as lines all bytes available in encodeBuffer.
	 * Method should be called only from {@code flush} or {@code encodeAvailable}.
	 */
	private void writeLines() throws IOException {

		int available = (bufferHead - bufferTail) & 0xFF;
		while (available > 0) {

			int lineSpace = 76 - lineLength;
			int writeLength = Math.min(lineSpace, available);
			int offset = bufferTail & 0xFF;

			// Wrap around the end of the ring buffer.
			if ((offset + writeLength) > encodeBuffer.length) {
				out.write(encodeBuffer, offset,
						encodeBuffer.length - offset);
				out.write(encodeBuffer, 0, writeLength
						- (encodeBuffer.length - offset));
			}
			else
			{
				out.write(encodeBuffer, offset, writeLength);
			}
			bufferTail = bufferTail + writeLength;
			available = available - writeLength;
			lineLength = lineLength + writeLength;
			if (lineLength == 76) {
				out.write('\n');
				lineLength = 0;
			}
		}
	}

	/**
	 * Method signifies that all data has been written.
	 * Call this method before starting to write a new encoding
	 * at the current passthrough stream.
	 */
	public final void flush() throws IOException {
		encodeAvailable();
		// pad and encode
		if (bitCount != 0) {
			// Rounds bitCount up to 6 so the zero bits below the data make one last sextet; 1
			// leftover byte leaves 2 bits, becoming 6.
			bitCount += (6 - bitCount);
			encodeAvailable();
		}
		writeLines();
		{
			// how many pad characters of '=' are needed
			int phase = (totalBytes % 3);
			int padding = phase == 0 ? 0 : (3 - phase);
			// write chunk to output (chunks will only be part of the last output)
			for (int i = 0; i < padding; i++) {
				out.write('=');
				lineLength++;
				if (lineLength == 76) {
					out.write('\n');
					lineLength = 0;
				}
			}
		}
		// finish line
		if (lineLength != 0) {
			out.write('\n');
			lineLength = 0;
		}
		// needs separation from next line
		out.write('\n');
		// the next encoding counts its own bytes for its padding
		totalBytes = 0;
	}

	public final void close() throws IOException {
		flush();
		out = null;
	}

	public final void setOutput(OutputStream out) throws IOException {
		if (this.out != null) {
			close();
		}
		// set encoder
		this.out = out;
	}

}
