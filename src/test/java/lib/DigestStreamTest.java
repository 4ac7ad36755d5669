/*
 * Checks DigestStream against the platform's SHA-256: two streams written in turns must keep
 * separate state, and a message longer than 2^31 bits must still hash correctly.
 */
package lib;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** DigestStream gives the SHA-256 of what it is written. */
public class DigestStreamTest {
    @Test
    public void twoMessagesAtOnceEachGetTheirOwnDigest() throws Exception {
        byte[] a = new byte[1000];
        byte[] b = new byte[700];
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) (i * 7);
        }
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i * 13 + 1);
        }
        DigestStream first = new DigestStream();
        DigestStream second = new DigestStream();
        // Chunks of 101 bytes straddle the 64-byte SHA-256 blocks. a gets ten writes, the last of
        // 91 bytes, and b gets seven, the last of 94, so the two streams interleave until b runs
        // out.
        for (int off = 0; off < a.length; off += 101) {
            first.write(a, off, Math.min(101, a.length - off));
            if (off < b.length) {
                second.write(b, off, Math.min(101, b.length - off));
            }
        }
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(a), first.digest());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(b), second.digest());
    }

    @Test
    public void aMessageOf256MiBCountsItsLength() throws Exception {
        byte[] block = new byte[1 << 16];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) i;
        }
        DigestStream digest = new DigestStream();
        MessageDigest reference = MessageDigest.getInstance("SHA-256");
        // 4096 writes of 65536 bytes make 2^28 bytes, a length in bits of 2^31, which is one more
        // than Integer.MAX_VALUE.
        for (int i = 0; i < (1 << 12); i++) {
            digest.write(block, 0, block.length);
            reference.update(block);
        }
        assertArrayEquals(reference.digest(), digest.digest());
    }
}
