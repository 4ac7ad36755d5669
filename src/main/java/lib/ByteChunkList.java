package lib;

/**
 * Linked list of data chunks.
 * Once all data chunks are collected {@link #toBytes(int)}
 * is supposed to return all the byte data.
 */
public final class ByteChunkList {
	private byte[] data;
	private final int length;
	private ByteChunkList next = null;

	public ByteChunkList(byte[] data, int length,
								ByteChunkList chunk) {
		this.length = length;
		this.data = data;
		// The new node appends itself after chunk, so nodes built in order form the list.
		if (chunk != null) {
			chunk.next = this;
		}
	}

	public final void clear() {
		for (ByteChunkList c = this; c != null;) {
			ByteChunkList next = c.next;
			c.next = null;
			c.data = null;
			c = next;
		}
	}

	/**
	 * totalLength must be at least the sum of the chunk lengths, or arraycopy throws.
	 */
	public final byte[] toBytes(int totalLength) {
		byte[] buf = new byte[totalLength];
		int offset = 0;
		// Iterate over nodes and store byte array in buffer
		for (ByteChunkList n = this; n != null; n = n.next) {
			int l;
			if ((l = n.length) != 0) {
				System.arraycopy(n.data, 0, buf, offset, l);
				// Prepare insertion of following array
				offset += l;
			}
		}
		return buf;
	}
}
