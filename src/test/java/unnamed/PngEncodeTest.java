/*
 * Encodes a 5x3 region of a generated 8x4 RGB picture through the MIDlet's PngEncode module,
 * reached by reflection through MidletHost, then checks the result twice. checkPng walks the PNG
 * chunks and inflates the image data, and ImageIO decodes the file so each pixel can be compared
 * with its source. The encoder is deactivated after each image and used again, so the second round
 * shows that an encode after deactivate still yields a valid image.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.junit.Test;

/** PngEncode, with its pooled deflater, writes PNG images that a decoder accepts. */
public class PngEncodeTest {
    private static final int WIDTH = 8;

    private static byte[] picture() {
        // 8 pixels wide, 4 rows, 3 bytes each gives 96 bytes; i / 24 adds 11 per row so rows
        // differ, e.g. i = 25 gives 25 * 37 + 11 = 936, stored as its low byte 168.
        byte[] rgb = new byte[WIDTH * 4 * 3];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (byte) (i * 37 + (i / 24) * 11);
        }
        return rgb;
    }

    /** Checks the signature, the chunks and their CRCs, and the zlib stream of the image data. */
    private static void checkPng(byte[] png, int w, int h) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        byte[] signature = new byte[8];
        in.readFully(signature);
        assertArrayEquals(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, signature);
        StringBuilder types = new StringBuilder();
        Inflater inflater = new Inflater();
        while (in.available() > 0) {
            // Each chunk is read as its 4-byte type plus its data, the span the CRC covers.
            byte[] chunk = new byte[4 + in.readInt()];
            in.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            assertEquals((int) crc.getValue(), in.readInt());
            String type = new String(chunk, 0, 4, "ISO-8859-1");
            types.append(type).append(' ');
            if (type.equals("IDAT")) {
                inflater.setInput(chunk, 4, chunk.length - 4);
            }
        }
        assertEquals("IHDR IDAT IEND ", types.toString());
        // One filter byte plus 3 bytes per pixel per row, plus one spare byte: for 5x3 that is 48
        // + 1, so an inflate of exactly 48 shows no surplus data.
        byte[] rows = new byte[(w * 3 + 1) * h + 1];
        assertEquals(rows.length - 1, inflater.inflate(rows));
        assertTrue("the zlib stream ends, its checksum read", inflater.finished());
    }

    @Test
    public void encodedRegionsDecode() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        Object encoder = host.module("/Misc/PngEncode");
        byte[] rgb = picture();
        for (int round = 0; round < 2; round++) {
            byte[] png = (byte[]) MidletHost.invoke(encoder, "encodePixels", rgb, 0, WIDTH * 3,
                2, 1, 5, 3);
            checkPng(png, 5, 3);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(5, image.getWidth());
            assertEquals(3, image.getHeight());
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 5; x++) {
                    int i = ((1 + y) * WIDTH + 2 + x) * 3;
                    int expected = (rgb[i] & 0xff) << 16 | (rgb[i + 1] & 0xff) << 8 | rgb[i + 2] & 0xff;
                    assertEquals(expected, image.getRGB(x, y) & 0xffffff);
                }
            }
            // as PngTest does after each image
            MidletHost.invoke(encoder, "deactivate");
        }
    }
}
