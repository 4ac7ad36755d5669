package zlib;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.midlet.MIDlet;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

import lib.ConfigFile;
import lib.Module;
import lib.SystemInfo;

/**
 * Output stream that deflates what is written to it into another stream, through JZlib.
 * By default the stream is zlib-wrapped, as PNG needs; configure(false, ...) gives a raw
 * deflate stream for a container that brings its own header and checksum.
 */
public final class DeflateStream extends OutputStream implements Module {
  private OutputStream out;
  private Deflater deflater;
  private boolean zlibHeader = true;
  private int windowBits = 15;
  private int memLevel = 8;
  private final byte[] buffer = new byte[512];

  /**
   * Sets the stream format for the next stream: with or without the zlib header and checksum,
   * the window size in bits and the memory level.
   */
  public final void configure(boolean zlibHeader, int windowBits, int memLevel) {
    this.zlibHeader = zlibHeader;
    this.windowBits = windowBits;
    this.memLevel = memLevel;
  }

  public final void setOutput(OutputStream out) {
    this.out = out;
  }

  public final void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public final void write(byte[] data, int off, int len) throws IOException {
    // The deflater is made on the first write, so configure takes effect only for a stream that
    // has not started.
    if (deflater == null) {
      deflater = new Deflater();
      deflater.init(JZlib.Z_DEFAULT_COMPRESSION, windowBits, memLevel,
          zlibHeader ? JZlib.W_ZLIB : JZlib.W_NONE);
    }
    deflater.setInput(data, off, len, false);
    drain(JZlib.Z_NO_FLUSH);
  }

  private void drain(int flush) throws IOException {
    int err;
    do {
      deflater.setOutput(buffer, 0, buffer.length);
      err = deflater.deflate(flush);
      // Z_BUF_ERROR only means no progress was possible this call, so it is not treated as a
      // failure.
      if (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END && err != JZlib.Z_BUF_ERROR) {
        throw new IOException(deflater.msg);
      }
      // Only the bytes produced are written: the buffer length less what is still free.
      out.write(buffer, 0, buffer.length - deflater.avail_out);
    } while (deflater.avail_in > 0 || deflater.avail_out == 0
        || (flush == JZlib.Z_FINISH && err != JZlib.Z_STREAM_END));
  }

  /**
   * Finishes the compressed stream; the stream under it stays open.
   */
  public final void close() throws IOException {
    if (deflater == null) {
      // A zero-length write creates the deflater, so an empty stream still gets its header and
      // trailer.
      write(buffer, 0, 0);
    }
    drain(JZlib.Z_FINISH);
    // Ending the deflater lets the next write start a new stream.
    deactivate();
  }

  public final void initialize(MIDlet midlet, ConfigFile config, SystemInfo sysInfo) {
  }

  public final void activate() {
  }

  /**
   * Readies the stream for the next compressed stream.
   */
  public final void deactivate() {
    if (deflater != null) {
      deflater.end();
      deflater = null;
    }
  }

  public final void destroy() {
    deactivate();
    out = null;
  }
}
