/*
 * Builds a complete PNG file in memory from a rectangle of packed three-byte RGB samples.
 * initialize stores the context; activate fetches a pooled deflater named by the "Deflater"
 * setting and creates the CRC and chunk streams that every chunk reuses; deactivate resets them
 * and destroy returns the deflater to the pool. encodePixels writes the signature and IHDR,
 * Paeth-filters the rows, pipes them through deflater, CRC stream and chunk buffer as one IDAT
 * chunk, patches in its length and CRC, then appends IEND.
 */
package png;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import lib.ChunkedOutputStream;
import lib.ConfigFile;
import lib.CrcOutputStream;
import lib.Module;
import lib.ModulePool;
import lib.SystemInfo;

import zlib.DeflateStream;

/**
 * Encodes RGB pixel data as a PNG image.
 */
public final class PngEncode implements Module {
  private MIDlet midlet = null;
  private ConfigFile settings = null;
  private SystemInfo sysInfo = null;
  private DeflateStream deflater = null;
  private CrcOutputStream crcWriter = null;
  private ChunkedOutputStream chunkBuffer = null;

  /**
   * Needs initialize to have run first, because midlet, settings and sysInfo are read here.
   */
  public final void activate() {
    deflater = (DeflateStream)ModulePool.acquireModule(midlet,
        settings.getString("Deflater",
                           "DeflaterMissing"),
        sysInfo,
        true);
    crcWriter = new CrcOutputStream();
    CrcOutputStream.acquire();
    chunkBuffer = new ChunkedOutputStream();
  }
  public final void initialize(MIDlet midlet,ConfigFile settings,SystemInfo sysInfo) {
    this.midlet = midlet;
    this.settings = settings;
    this.sysInfo = sysInfo;
  }

  /**
   * Needs activate to have run, because it calls into the objects activate created.
   */
  public final void deactivate() {
    chunkBuffer.reset();
    deflater.deactivate();
    crcWriter.reset();
  }

  public final void destroy() {
    ModulePool.releaseModule(deflater);
    deflater = null;
    crcWriter.release();
    crcWriter = null;
    chunkBuffer.dispose();
    chunkBuffer = null;
  }

  // applies the Paeth filter to every row of the region
  private static void filterRows(byte[] stream, int bytes, int width, int x, int y, int w, int h, byte[] buffer) {
  	int off,extra;
  	// width is the row stride in bytes and x counts pixels, so off is the first byte of the
  	// region; for example bytes=0, width=30, x=2, y=1 gives off=36.
  	off = bytes + y*width + x*3;
  	int next,prev;
  	next = off;
  	prev = off - width;
  	// rows before the first one count as zero
  	int start = off;
  	int count=0;
  	// extra skips the stride bytes outside the region, so next and prev land on the same column of
  	// the next row.
  	extra = width-3*w;
  	for(int row=0;row<h;row++) {
  		// filter type 4 = Paeth
  		buffer[count++] = 4;
  		for(int k=0;k<3*w;k++) {
  			short a, b, c;
  			// The first three bytes of a row belong to the leftmost pixel, which has no left
  			// neighbour, so a and c are zero; on the first row prev is below start, so b and c are
  			// zero too.
  			if(k <= 2) {
  				a = 0;
  				b = (prev >= start) ? stream[prev] : 0;
  				c = 0;
  			} else {
  				a = stream[next-3];
  				if(prev >= start) {
  					b = stream[prev];
  					c = stream[prev-3];
  				} else {
  					b = 0;
  					c = 0;
  				}
  			}
  			// Java bytes are signed, so masking turns the sign-extended values back into 0..255.
  			a &= 0xff;
  			b &= 0xff;
  			c &= 0xff;
  			byte cur = stream[next];next++;
  			prev++;
  			short p = (short)(a+b-c);
  			short pa = (a>p ? (short)(a-p) : (short)(p-a));
  			short pb = (b>p ? (short)(b-p) : (short)(p-b));
  			short pc = (c>p ? (short)(c-p) : (short)(p-c));
				// Ties prefer a, then b; for example a=10, b=20, c=15 gives p=15, pa=5, pb=5,
				// pc=0, so c is predicted.
				short predicted = (pa<=pb && pa<=pc) ? a : (pb<=pc) ? b : c;
  			buffer[count++]=(byte)(cur - predicted);
  		}
  		next += extra;
  		prev += extra;
  	}
  }
  // x,y = start of the region
  public final byte[] encodePixels(byte[] rgb, int byteOffset,
                                   int scanLen, int x,
                                   int y,
                                   int width, int height) throws
      IOException {
    writeHeader(width, height);
    // Each row takes one filter-type byte plus three bytes per pixel.
    byte[] buffer = new byte[(width * 3 + 1) * height];
    // Reserves a length placeholder and the chunk type ahead of the compressed data.
    chunkBuffer.allocate(1 + 3 + 4);
    crcWriter.reset();
    byte[] chunk = chunkBuffer.buffer;
    // this ensures that the CRC will be calculated for the chunk name too
    chunk[4] = 'I';
    chunk[5] = 'D';
    chunk[6] = 'A';
    chunk[7] = 'T';
    chunkBuffer.count = 2 * 4;
    crcWriter.write(chunk, 4, 8 - 4);
    filterRows(rgb, byteOffset, scanLen, x, y, width, height, buffer);
    // apply the deflater activated earlier
    crcWriter.setOutput(chunkBuffer);
    chunkBuffer.minChunkSize = 1024;
    deflater.setOutput(crcWriter);
    // dataLength records the size before deflating, so the difference afterwards is the IDAT
    // data length.
    int dataLength = chunkBuffer.size();
    deflater.write(buffer);
    deflater.close();
    chunkBuffer.minChunkSize = 512 >>> 3;
    dataLength = chunkBuffer.size() - dataLength;
    
    // Moves writing back to the reserved start so the length fills the placeholder; restoreBuffer
    // then returns to the end, where the CRC is appended.
    chunkBuffer.useBuffer(chunk, 0);
    chunkBuffer.writeInt(dataLength);
    chunkBuffer.restoreBuffer();
    chunkBuffer.writeInt( ~(crcWriter.crc));
    // close the other streams too
    crcWriter.close();
    chunkBuffer.close();
    writeIend();
    chunkBuffer.flush();
    return chunkBuffer.toByteArray();
  }

  /**
   * Writes the length and the CRC of the chunk starting at <code>off</code>.
   */
  private void writeChunkTail(int off) throws
      IOException {
    byte[] buffer = chunkBuffer.buffer;
    int count = chunkBuffer.count;
    int chunkSize = count - off;
    // chunkSize covers length, type and data, so 8 is dropped; for IHDR, off=8 and count=29 give
    // 21 and 13, and the CRC covers the 17 type and data bytes.
    int dataLength = chunkSize - 8;
    crcWriter.write(buffer, off + 4,
                    chunkSize - 4);
    chunkBuffer.useBuffer(buffer, off);
    chunkBuffer.writeInt(dataLength);
    chunkBuffer.restoreBuffer();
    chunkBuffer.writeInt( ~(crcWriter.crc));
    // Clears the CRC so the next chunk starts from a fresh value.
    crcWriter.reset();
  }

  /**
   * Writes the PNG signature and the IHDR chunk.
   */
  private void writeHeader(int width,
                           int height) throws
      IOException {
    // 33 bytes hold the 8-byte signature and the 25-byte IHDR chunk: length, type, 13 data bytes
    // and CRC.
    chunkBuffer.allocate(33);
    byte[] buffer = chunkBuffer.buffer;
    buffer[0] = (byte)137;
    buffer[1] = 80;
    buffer[2] = 78;
    buffer[3] = 71;
    buffer[4] = 13;
    buffer[5] = 10;
    buffer[6] = 26;
    buffer[7] = 10;
    buffer[12] = 73;
    buffer[13] = 72;
    buffer[14] = 68;
    buffer[15] = 82;
    chunkBuffer.count = 16;
    // Each writeInt advances count, placing width at 16 and height at 20.
    chunkBuffer.writeInt(width);
    chunkBuffer.writeInt(height);
    buffer[24] = 8; // bit depth
    buffer[25] = 2; // RGB
    // Bytes 26 to 28 stay as allocated; count 29 marks the data end that writeChunkTail measures
    // from.
    chunkBuffer.count = 29;
    writeChunkTail(8);
  }

  private void writeIend() {
    chunkBuffer.allocate(12);
    byte[] buffer = chunkBuffer.buffer;
    buffer[4] = 'I'; // start of IEND
    buffer[5] = 'E';
    buffer[6] = 'N';
    buffer[7] = 'D';
    // IEND carries no data, so its CRC is constant and is stored directly instead of going through
    // writeChunkTail.
    buffer[8] = (byte)174; // crc
    buffer[9] = 66;
    buffer[10] = 96;
    buffer[11] = (byte)130;
    chunkBuffer.count = 12;
  }
}
