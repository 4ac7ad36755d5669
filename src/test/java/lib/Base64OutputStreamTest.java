/*
 * Encodes inputs of several lengths through Base64OutputStream, both byte by byte and in one call,
 * and compares the text with java.util.Base64; a second test checks that flush ends one encoding.
 * Each encoding is closed before its output is read. The output is decoded as ISO-8859-1, so each
 * byte becomes one character.
 */
package lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.Test;

/** Base64OutputStream's lines and padding, read back by java.util.Base64. */
public class Base64OutputStreamTest {
    private static String encode(byte[] data, boolean byteByByte) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream base64 = new Base64OutputStream();
        base64.setOutput(out);
        if (byteByByte) {
            for (int i = 0; i < data.length; i++) {
                base64.write(data[i]);
            }
        } else {
            base64.write(data, 0, data.length);
        }
        base64.close();
        return out.toString("ISO-8859-1");
    }

    @Test
    public void linesAndPaddingDecode() throws Exception {
        // Lengths 0 to 3 cover no padding and one or two pad characters; 56, 57 and 58 lie around
        // 57 bytes, which fill exactly one 76-character line.
        int[] lengths = {0, 1, 2, 3, 56, 57, 58, 1000};
        for (int l = 0; l < lengths.length; l++) {
            byte[] data = new byte[lengths[l]];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 131 + 7);
            }
            for (int way = 0; way < 2; way++) {
                String text = encode(data, way == 0);
                assertTrue("a blank line ends the encoding", text.endsWith("\n"));
                // The -1 limit keeps trailing empty strings, so the last three entries may be the
                // final partial line, the blank line and the empty string after the last break;
                // every earlier line must be full.
                String[] lines = text.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    assertTrue(lines[i].length() <= 76);
                    if (i < lines.length - 3) {
                        assertEquals("full lines of 76", 76, lines[i].length());
                    }
                }
                String encoded = text.replace("\n", "");
                assertEquals("padded to whole groups", 0, encoded.length() % 4);
                assertEquals(Base64.getEncoder().encodeToString(data), encoded);
                // The MIME decoder skips the line breaks, so the whole text must decode back to
                // the input.
                assertArrayEquals(data, Base64.getMimeDecoder().decode(text));
            }
        }
    }

    @Test
    public void flushEndsOneEncodingAndTheNextIsPaddedForItself() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream base64 = new Base64OutputStream();
        base64.setOutput(out);
        base64.write(new byte[] {1, 2});
        base64.flush();
        base64.write(new byte[] {3});
        base64.close();
        // Bytes 1 and 2 give three characters and one pad, and byte 3 gives two characters and two
        // pads; each encoding ends with its own blank line.
        assertEquals("AQI=\n\nAw==\n\n", out.toString("ISO-8859-1"));
    }
}
