package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Null object stream which computes SHA-256 digests of output.
 */
public final class DigestStream extends OutputStream {
	// passed output stream (also output to)
	private OutputStream out;
	/**
	 * The eight chaining words in output order; processBlock works on them as a to h.
	 */
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	private int h4;
	private int h5;
	private int h6;
	private int h7;
	// 64 integers of round constants.
	static final int[] roundConstants = new int[] {
		0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5, 0x3956C25B,
		0x59F111F1, 0x923F82A4, 0xAB1C5ED5, 0xD807AA98, 0x12835B01,
		0x243185BE, 0x550C7DC3, 0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7,
		0xC19BF174, 0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,
		0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA, 0x983E5152,
		0xA831C66D, 0xB00327C8, 0xBF597FC7, 0xC6E00BF3, 0xD5A79147,
		0x06CA6351, 0x14292967, 0x27B70A85, 0x2E1B2138, 0x4D2C6DFC,
		0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
		0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3, 0xD192E819,
		0xD6990624, 0xF40E3585, 0x106AA070, 0x19A4C116, 0x1E376C08,
		0x2748774C, 0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F,
		0x682E6FF3, 0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208,
		0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2,
	};

	// Cache block being processed
	private final int[] schedule = new int[64];
	/**
	 * Number of 32-bit words already stored in schedule for the current 64-byte block, 0 to 15
	 * between calls.
	 */
	private int wordIndex;
	private int byteCount;
	// stached input which has not been fully processed
	// will always complete a 32-bit integer
	private final byte[] pendingBytes = new byte[4];
	/**
	 * Bytes held in pendingBytes, 0 to 3 between calls; nonzero means the next byte must go
	 * through write(int).
	 */
	private int pendingLength;

	public DigestStream() {
		reset();
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		if (out != null) {
			out.write(b, off, len);
		}
		// first make sure we finish writing pending input
		while ((pendingLength != 0) && (len > 0)) {
			write(b[off++]);
			len--;
		}
		// process input in chunks of four
		while (len > 4) {
			processWord(b, off);
			off += 4;
			len -= 4;
			byteCount += 4;
		}
		// process left over bytes
		while (len > 0) {
			write(b[off++]);
			len--;
		}
	}

	public final void write(int b) throws IOException {
		if (out != null) {
			// pass on to output stream (ignore bytecount)
			out.write(b);
		}
		pendingBytes[pendingLength++] = (byte) b;
		// when we have 4 bytes, process as word
		if (pendingLength == 4) {
			processWord(pendingBytes, 0);
			pendingLength = 0;
		}
		byteCount++;
	}

	/**
	 * Passes to out once here and again inside write(b, 0, len), so a passthrough stream receives
	 * the array twice.
	 */
	public final void write(byte[] b) throws IOException {
		if (out != null) {
			out.write(b);
		}
		write(b, 0, b.length);
	}

	/**
	 * Adds a big-endian word to the block being processed.
	 */
	private void processWord(byte[] src, int srcOffset) {
		// insert next word into cache
		schedule[wordIndex++] = ((src[srcOffset] & 0xFF) << 24)
				| ((src[srcOffset + 1] & 0xFF) << 16)
				| ((src[srcOffset + 2] & 0xFF) << 8)
				| (src[srcOffset + 3] & 0xFF);

		// process entire message block at once
		if (wordIndex == 16) {
			processBlock();
		}
	}

	/**
	 * Writes an integer in big-endian order.
	 */
	private static void writeInt(int value, byte[] out, int offset) {
		out[offset] = (byte) (value >>> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	/**
	 * 64 bit big-endian bytecount to last two words
	 */
	private void appendLength(long bitLength) {
		if (wordIndex > 14) {
			processBlock();
		}

		schedule[14] = (int) (bitLength >>> 32);
		// Low 32 bits of the bit count; with 3 bytes written, word 15 holds 24.
		schedule[15] = (int) (bitLength & 0xFFFFFFFF);
	}

	public final byte[] digest() throws IOException {
		// close stream, clearing wordIndex
		close();

		// write all words in big-endian order
		byte[] digest = new byte[32];
		writeInt(h0, digest, 0);
		writeInt(h1, digest, 4);
		writeInt(h2, digest, 8);
		writeInt(h3, digest, 12);
		writeInt(h4, digest, 16);
		writeInt(h5, digest, 20);
		writeInt(h6, digest, 24);
		writeInt(h7, digest, 28);

		// Clearing after digest lets the same instance start a new message at once.
		reset();

		return digest;
	}

	/**
	 * Reset digest stream without option of setting new passthrough.
	 * clears all fields.
	 */
	private void reset() {
		out = null;
		pendingLength = 0;
		for (int i = 0; i < 4; i++)
			pendingBytes[i] = 0;
		pendingLength = 0;
		byteCount = 0;
		h0 = 0x6A09E667;
		h1 = 0xBB67AE85;
		h2 = 0x3C6EF372;
		h3 = 0xA54FF53A;
		h4 = 0x510E527F;
		h5 = 0x9B05688C;
		h6 = 0x1F83D9AB;
		h7 = 0x5BE0CD19;
		wordIndex = 0;
		// clear block being processed
		for (int i = 0; i != schedule.length; i++) {
			schedule[i] = 0;
		}
	}

	/**
	 * Process the block inside {@code schedule}.
	 */
	private void processBlock() {
		// extend the W[] array.
		int[] word = schedule;
		// Expands the 16 message words into the 64-entry schedule; entries 16 to 63 depend only on
		// earlier entries.
		for (int round = 16; round <= 63; round++) {
			word[round] = 
					smallSigma1(word[round - 2]) 
					+ word[round - 7] 
					+ smallSigma0(word[round - 15])
					+ word[round - 16];
		}

		// copy stack variables
		int a = h0;
		int b = h1;
		int c = h2;
		int d = h3;
		int e = h4;
		int f = h5;
		int g = h6;
		int h = h7;

		// do the rounds 
		for (int i = 0; i <= 63; i++) {
			int T0 = h 
					+ bigSigma1(e) 
					+ choose(e, f, g) 
					+ roundConstants[i]
					+ word[i];
			int T1 = bigSigma0(a) + majority(a, b, c);

			h = g;
			g = f;
			f = e;
			e = d + T0;

			d = c;
			c = b;
			b = a;
			a = T0 + T1;
		}

		// add back to integer interim
		h0 += a;
		h1 += b;
		h2 += c;
		h3 += d;
		h4 += e;
		h5 += f;
		h6 += g;
		h7 += h;

		// reset schedule to receive new block
		wordIndex = 0;
		for (int i = 0; i != word.length; i++) {
			word[i] = 0;
		}
	}

	/**
	 * Logical right-shift with circular extension.
	 */
	private static int rotateRight(int x, int n) {
		// n is always 2 to 25 here; n of 0 would shift left by 32, which Java treats as a shift by
		// 0.
		return (x >>> n) | (x << (32 - n));
	}


	/** Function: Choose next bit. */
	private static int choose(int x, int y, int z) {
		return (x & y) ^ (~x & z);
	}

	/** Function: Majority of bits. */
	private static int majority(int x, int y, int z) {
		return (x & y) ^ (x & z) ^ (y & z);
	}

	/** Function: XOR rotation. */
	private static int bigSigma0(int x) {
		return rotateRight(x, 2) ^ rotateRight(x, 13) ^ rotateRight(x, 22);
	}

	/** Function: XOR rotation. */
	private static int bigSigma1(int x) {
		return rotateRight(x, 6) ^ rotateRight(x, 11) ^ rotateRight(x, 25);
	}

	/** Function: XOR rotation. */
	private static int smallSigma0(int x) {
		return rotateRight(x, 7) ^ rotateRight(x, 18) ^ (x >>> 3);
	}

	/** Function: XOR rotation. */
	private static int smallSigma1(int x) {
		return rotateRight(x, 17) ^ rotateRight(x, 19) ^ (x >>> 10);
	}
	// end SHA-256 implementation.

	/**
	 * Pads the message, appends its length and processes the last block.
	 */
	public final void close() throws IOException {
		// Captured before padding so the appended length counts only message bytes; widened
		// before the shift, so byteCount above 2^28 does not overflow.
		long bitLength = (long) byteCount << 3;

		// append 1, then pad with zeroes
		final int END_OF_BLOCK = -128;
		// The byte 0x80 puts the single 1 bit after the message; the zero bytes that follow only
		// complete the current word, and later words stay zero from the last clear.
		write(END_OF_BLOCK);
		while (pendingLength != 0) {
			write(0);
		}

		// With 14 or 15 words filled there is no room for the two length words, so appendLength
		// first flushes that block and the length goes into a fresh zeroed one.
		appendLength(bitLength);
		processBlock();
	}

}
