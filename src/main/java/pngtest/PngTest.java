package pngtest;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.Measurement;
import lib.Module;
import lib.ModulePool;
import lib.SystemInfo;
import lib.TestImpl;

import png.PngEncode;

/**
 * PNG encoder test.
 * 
 * The image is split into many small tiles which are encoded as small images
 * instead of one large image.
 */
public final class PngTest extends Canvas
	implements TestImpl, CommandListener, Module
{
	
	private MIDlet midlet = null;
	private ConfigFile settings = null;
	private SystemInfo host = null;

	//
	// Input Data
	//
	
	private byte pixels[] = null;
	int width, height;

	//
	// Encoding
	//

	private PngEncode encoder = null;
	public volatile byte state;

	private byte encodedImages[][];

	private int tileCount;
	private int encodeIndex;
	private int drawIndex;
	private Tile tiles[];
	private boolean occupied[][];
	private boolean finished;
	private boolean complete;
	private int prevIndex = 0;
	private int prevX = 0;
	private int prevY = 0;
	private int totalMillis;
	private int offsetX;
	private int offsetY;
	private int scaledHeight;
	private int scaledWidth;

	/** Minimum measurement time in milliseconds. */
	private int minTimeMsecs;

	/** Maximum measurement time in milliseconds. */
	private int maxTimeMsecs;

	/** Number of warm-up images to encode. */
	private int warmupImages;

	/** Minimum total measurement time in milliseconds. */
	private int minTimeMsecsTotal;

	public PngTest() {
		deactivate();
		
		addCommand(TestImpl.abortCommand);
		setCommandListener(this);
	}

	/**
	 * Places at least minTiles tiles of at most maxW by maxH pixels on free pixels and keeps the
	 * tiles not yet encoded at the front, so that a smaller tile size can follow a larger one
	 * without overlap. The occupied map persists across calls, so every pixel is covered by at
	 * most one tile until deactivate().
	 */
	private void placeTiles(int minTiles, int maxW, int maxH) {
		int dx, dy;
		boolean oob;
		boolean dir;

		// Create collision array
		if (occupied == null) {
			occupied = new boolean[height][width];
		}

		// Create tile array
		Tile newTiles[];
		if (tiles == null || tiles.length < minTiles) {
			newTiles = new Tile[minTiles];
		}
		else {
			newTiles = tiles;
		}

		// Copy the tiles not yet encoded to the front of the new array
		if (tiles != null && encodeIndex < tileCount) {
			tileCount -= encodeIndex;
			System.arraycopy(tiles, encodeIndex, newTiles, 0, tileCount);
		}
		else {
			tileCount = 0;
		}
		tiles = newTiles;

		encodeIndex = 0;
		while (tileCount < minTiles && !finished) {
			// Step to next pixel
			prevX += pixels[prevIndex++] & 0xff;
			prevY += pixels[prevIndex++] & 0xff;

			prevIndex += pixels[prevIndex] & 0xff;
			// Wrapping before the next read keeps the three step bytes read at the top of the loop
			// inside the array: an index that leaves fewer than three continues from the start.
			if (prevIndex + 3 >= pixels.length) {
				prevIndex = (prevIndex + 3) % pixels.length;
			}
			
			// Find a free pixel, wrapping around the image at most once
			oob = false;
			// Scans row by row from the stepped position; a second overflow past the last row
			// means every pixel is taken, which ends placement for the whole run.
			for (;;) {
				if (prevX >= width) {
					prevX %= width;
					prevY++;
				}
				if (prevY >= height) {
					if (oob) {
						finished = true;
						break;
					}
					oob = true;
					prevY %= height;
				}
				if (!occupied[prevY][prevX]) {
					break;
				}
				prevX++;
			}

			// Stop placing if no free pixel is left
			if (finished) {
				break;
			}

			// Mark pixel as occupied
			occupied[prevY][prevX] = true;

			// Create a tile, growing from the current pixel
			dx = dy = 1;

			// Try to grow in all directions
			byte directions = 0xf;
			// Bits 0 and 2 grow horizontally (right, left), bits 1 and 3 vertically (down, up).
			// Reaching maxW keeps only 0xa, the vertical bits; reaching maxH keeps only 0x5.
			// Growth stops when all four bits are cleared.
			while (directions != 0) {
				for (byte k = 0; k < 4; k++) {
					// Check size limit
					oob = (k & 1) == 0;
					if (oob && dx >= maxW) {
						directions &= 0xa;
					}
					if (!oob && dy >= maxH) {
						directions &= 0x5;
					}

					// Skip directions that are closed
					dir = ((1 << k) & directions) != 0;
					if (!dir) {
						continue;
					}

					// Check validity of the new site
					if (claimStrip(occupied, prevX, prevY, dx, dy, k)) {
						// Update bounding box
						switch (k) {
						case 0:
							dx++;
							break;
						case 1:
							dy++;
							break;
						case 2:
							dx++;
							// Growing left or up moves the origin so that (prevX, prevY) stays the
							// top-left corner of the tile.
							prevX--;
							break;
						case 3:
							dy++;
							prevY--;
							break;
						}
					}
					else {
						// Stop exploring this direction if the leading edge of
						// the current tile collided with other tiles
						directions &= ~(1 << k);
					}
				}
			}

			// Save tile
			tiles[tileCount++] = new Tile(prevX, prevY, dx, dy);
		}

		// Reset indices for drawing and encoding
		encodeIndex = 0;
		drawIndex = 0;
	}

	/**
	 * Attempt to claim a horizontal or vertical strip of bits.
	 * 
	 * @param occupied      the collision map
	 * @param x             origin tile x position
	 * @param y             origin tile y position
	 * @param w             origin tile width
	 * @param h             origin tile height
	 * @param side          the side to grow into (0=right, 1=down, 2=left, 3=up)
	 * 
	 * @return <code>true</code> on success, <code>false</code> if any of the
	 *         pixels is already occupied
	 */
	private static boolean claimStrip(boolean occupied[][], int x, int y, int w,
		int h, byte side)
	{
		// Moves (x, y) to the first pixel of the strip just outside the tile on the given side and
		// rejects strips that fall outside the map.
		switch (side) {
		case 0:
			x += w;
			if (x >= occupied[0].length) {
				return false;
			}
			break;
		case 1:
			y += h;
			if (y >= occupied.length) {
				return false;
			}
			break;
		case 2:
			x--;
			if (x < 0) {
				return false;
			}
			break;
		case 3:
			y--;
			if (y < 0) {
				return false;
			}
			break;
		default:
			throw new IllegalArgumentException();
		}

		// Even sides add a column of h pixels, odd sides a row of w pixels. All pixels are checked
		// before any is marked, so a failed claim leaves the map unchanged.
		if ((side & 0x1) == 0) {
			for (int i = 0; i < h; i++) {
				if (occupied[y + i][x]) {
					return false;
				}
			}
			for (int i = 0; i < h; i++) {
				occupied[y + i][x] = true;
			}
		}
		else {
			for (int i = 0; i < w; i++) {
				if (occupied[y][x + i]) {
					return false;
				}
			}
			for (int i = 0; i < w; i++) {
				occupied[y][x + i] = true;
			}
		}

		return true;
	}

	/**
	 * Each run of three consecutive tiles forms one group that is encoded as a single image
	 * covering their common bounding box. tileCount must be a multiple of three. For example,
	 * tiles at (0,0) 4x4, (4,0) 2x2 and (0,4) 3x1 give a group box of (0,0) 6x5.
	 */
	private void computeGroupBounds() {
		// Determine group boundaries
		int group = 0;
		for (int i = 0; i < tileCount; i += 3, group++) {
			Tile t;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			for (int j = 0; j < 3; j++) {
				t = tiles[i + j];
				minX = Math.min(t.x, minX);
				minY = Math.min(t.y, minY);
				maxX = Math.max(t.x + t.width, maxX);
				maxY = Math.max(t.y + t.height, maxY);
			}
			int w = maxX - minX;
			int h = maxY - minY;
			for (int j = 0; j < 3; j++) {
				t = tiles[i + j];
				t.groupX = minX;
				t.groupY = minY;
				t.groupWidth = w;
				t.groupHeight = h;
				t.group = group;
			}
		}
	}

	/**
	 * Create report rows.
	 */
	public final Measurement[] createSteps(String prefix) {
		int drawTime = 0, encodeTime = 0, pixelsEncoded = 0;
		long checksum = 0, refChecksum = 0;
		int refCount = 0, refTime = 0, refPixelsEncoded = 0;
		boolean warmup = true;
		int batchImages = warmupImages;
		int count = 0;
		Runtime rt = Runtime.getRuntime();
		rt.freeMemory();
		int encodeId, decodeId;

		int warmupImageCount = 0;

		// Center the image
		offsetX = getWidth() / 2 - width / 2;
		offsetY = getHeight() / 2 - height / 2;
		scaledWidth = width;
		scaledHeight = height;
		repaint();
		serviceRepaints();

		// Start the test
		if (state == 1) {
			state = 2;
		}
		try {
			while (state == 2) {
				// Update the display
				int roundImages = 0;
				repaint();
				serviceRepaints();

				// Place tiles
				if (state == 2) {
					state = 3;

					// Place enough tiles for the next batch of images
					if (warmup) {
						// Warm-up uses tiles of up to 16x16 pixels, and measured rounds use tiles
						// of up to 8x8 pixels, so they yield more and smaller images.
						placeTiles(3 * batchImages, 16, 16);
					}
					else {
						placeTiles(3 * batchImages, 8, 8);
					}

					// Make divisible by three
					int missing = tileCount % 3;
					// Pads the list with copies of the first tiles so computeGroupBounds() always
					// finds full groups of three. The copies cover pixels that are already in the
					// list, so no new pixel is claimed.
					if (missing != 0) {
						missing = 3 - missing;
						for (int i = 0; i < missing; i++) {
							tiles[tileCount++] = new Tile(tiles[i]);
						}
					}

					// Compute a bounding box for each tile group
					computeGroupBounds();

					// Display image
					repaint();
					serviceRepaints();
				}

				// Encode images
				if (state == 3) {
					state = 4;

					// Create output array
					encodedImages = new byte[tileCount / 3][];

					host.ready = false;
					host.measureRun(false);

					// Encode tile group images
					if (encodeIndex < tileCount) {
						// Estimate required memory
						int extraBytes = (pixels.length >>> 10) * 2 + 30;
						int free = (int) (rt.freeMemory() >>> 10);
						long start = System.currentTimeMillis();

						// Encode images in batches
						while (state == 4
							&& (free > extraBytes || encodeIndex == 0)
							&& encodeIndex < tileCount) {
							Tile t = tiles[encodeIndex];
							repaint();
							// The group index doubles as the output slot, so encodedImages needs
							// tileCount / 3 entries. encodeIndex jumps by three because one call
							// covers a whole group.
							encodedImages[t.group] = encoder.encodePixels(
								pixels, 0, width * 3, t.groupX, t.groupY,
								t.groupWidth, t.groupHeight);
							encoder.deactivate();

							// Increment memory estimate
							int groupPixels = t.groupWidth * t.groupHeight;
							pixelsEncoded += groupPixels;
							extraBytes += (groupPixels * 3 >>> 10) + 5;
							encodeIndex += 3;
							roundImages++;

							// Refresh free memory
							free = (int) (rt.freeMemory() >>> 10);
						}
						encodeTime += (int) (System.currentTimeMillis() - start);
					}

					// Compute a checksum for the above
					for (int k, i = 0; i < encodedImages.length; i++) {
						byte image[] = encodedImages[i];
						if (image != null) {
							for (int j = 0; j < image.length; j++) {
								k = (j & 0x7);
								// Each byte is XORed into one of the eight byte lanes of the long,
								// chosen by its position modulo 8. For example, byte 9 lands in
								// bits 8 to 15.
								checksum ^= (((long) image[j] & 0xffL) << (k << 3));
							}
						}
					}

					// Flush pending repaints
					serviceRepaints();
				}

				// Pause
				if (state == 4) {
					state = 5;
					repaint();
					serviceRepaints();
				}

				// Paint encoded images
				if (state == 5) {
					state = 6;

					host.ready = false;
					host.measureRun(false);

					repaint();
					serviceRepaints();

					// Check if all images are drawn
					if (drawIndex == encodeIndex && encodeIndex == tileCount
						&& finished) {
						complete = true;
					}
				}

				// Increase total measurement time
				drawTime += totalMillis;
				count += roundImages;

				// End warmup or decide how many images to encode next
				if (state == 6) {
					state = 7;
					host.ready = false;
					// The time per image from this round sizes the next batch, so that the
					// remaining time up to minTimeMsecs is filled. The result is at least one
					// image.
					int timePerImage = Math.max(drawTime / count, 1);

					batchImages = 0;
					if (warmup) {
						if (count < warmupImages) {
							batchImages = warmupImages - count;
						}
						else {
							// Keep the warmup results as reference
							refChecksum = checksum;
							refCount = count;
							refTime = encodeTime;
							refPixelsEncoded = pixelsEncoded;
							warmup = false;

							// Reset statistics
							encodeTime = 0;
							drawTime = 0;
							pixelsEncoded = 0;
							count = 0;
						}
					}
					if (batchImages == 0) {
						batchImages = Math.max((minTimeMsecs - drawTime)
							/ timePerImage, 1);
					}
				}

				// Decide whether to run another round
				if (state == 7) {
					// Another round runs while the image is not fully drawn and the time limit is
					// not reached, and while warm-up is still going or any minimum time is still
					// unmet.
					if (!complete && drawTime + encodeTime <= maxTimeMsecs
						&& (warmup || encodeTime < minTimeMsecs
							|| drawTime < minTimeMsecs
							|| drawTime + encodeTime < minTimeMsecsTotal))
					{
						state = 2;
					}
					else {
						// Finished
						state = 0;
					}
				}
			}
			if (state == 2) {
				state = 0;
			}
		}
		catch (Throwable ex) {
			// Any failure ends the run with state -128. The rates below are still computed from
			// the counts gathered so far.
			state = -128;
		}

		// Compute pixel rates
		int decodeRate = 0;
		int encodeRate = 0;
		int refRate = 0;
		if (drawTime > 0) {
			// Multiplying by 1000 gives pixels per second, and dividing by 1000 turns that into
			// thousands of pixels per second. For example, 200000 pixels in 400 ms gives 500.
			decodeRate = pixelsEncoded * 1000 / drawTime / 1000;
		}
		if (encodeTime > 0) {
			encodeRate = pixelsEncoded * 1000 / encodeTime / 1000;
		}

		// Determine report flags and register new report entries
		int flags = 24;
		// State 32 is set only by the abort command, so the abort shows up as an extra flag bit
		// (24 becomes 88).
		if ((state & 0x20) != 0) {
			flags = 88;
		}
		encodeId = host.getResultId(settings.getBaseName() + "Encode");
		decodeId = host.getResultId(settings.getBaseName() + "Decode");
		Measurement decode = new Measurement(decodeId, decodeRate,
			(byte) 0, (byte) 1, (byte) 7, (byte) flags, checksum, count);
		Measurement encode = new Measurement(encodeId, encodeRate,
			(byte) 0, (byte) 1, (byte) 7, (byte) flags, checksum, count);

		if (refTime > 0) {
			refRate = refPixelsEncoded * 1000 / refTime / 1000;
		}
		byte refFlags = (byte) (flags | 2);
		if (!settings.hasHexValue("ChkSumReference", refChecksum)) {
			// 0x20 flags the reference row when the warm-up checksum does not match the configured
			// "ChkSumReference" value.
			refFlags |= 0x20;
		}
		Measurement refStep = new Measurement(
			encodeId, refRate, 
			(byte) 0, (byte) 1, (byte) 7, refFlags, refChecksum, refCount);

		return new Measurement[] { encode, refStep, decode };
	}

	protected final void paint(Graphics g) {
		int x, y, x2, y2;
		String title;
		switch (state) {
		case 1:
			// Display title
			g.setColor(0xffffffff);
			x = getWidth();
			y = getHeight();
			g.fillRect(0, 0, x, y);
			g.setColor(0xff000000);
			title = settings.getString("Title", "PNG Test");
			g.drawString(title, 8, 1, Graphics.LEFT | Graphics.TOP);

			// Display approximation
			if (scaledWidth > 0) {
				g.drawRect(offsetX - 1, offsetY - 1, scaledWidth + 1,
					scaledHeight + 1);
				try {
					y = pixels.length;
					x = offsetX;
					y2 = offsetY;
					x2 = offsetX + width;
					// Draws one 1x1 rectangle per RGB triple at half brightness, going row by row
					// from (offsetX, offsetY). Any failure only cuts the preview short.
					for (int i = 0; i < y; i += 3) {
						g.setColor((pixels[i] & 0xff) >>> 1,
							(pixels[i + 1] & 0xff) >>> 1,
							(pixels[i + 2] & 0xff) >>> 1);
						g.drawRect(x, y2, 1, 1);

						if (++x == x2) {
							x = offsetX;
							y2++;
						}
					}
				}
				catch (Throwable th) {
				}
			}
			break;

		case 2:
		case 3:
		case 5:
			// Clear console
			g.setColor(0xffffffff);
			y = offsetY + scaledHeight + 1;
			x = offsetX + 8;
			g.fillRect(x, y, getWidth() - x, getHeight() - y);

			// Display title
			g.setColor(0xff000000);
			if (state == 5) {
				g.drawString("Decoding", x, y, Graphics.LEFT | Graphics.TOP);
			}
			else {
				g.drawString("Encoding", x, y, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 4:
			g.translate(offsetX, offsetY);
			// Highlight tiles
			g.setColor(0xffff0000);
			// Outlines in red only the tile edges that lie on the border of their group, so each
			// group shows as one box. drawIndex catches up to encodeIndex.
			while (drawIndex < encodeIndex) {
				Tile t = tiles[drawIndex++];

				if (t.x == t.groupX) {
					g.fillRect(t.x, t.y, 1, t.height);
				}
				if (t.y == t.groupY) {
					g.fillRect(t.x, t.y, t.width, 1);
				}
				if (t.x + t.width == t.groupX + t.groupWidth) {
					g.fillRect(t.x + t.width - 1, t.y, 1, t.height);
				}
				if (t.y + t.height == t.groupY + t.groupHeight) {
					g.fillRect(t.x, t.y + t.height - 1, t.width, 1);
				}
			}
			break;
		case 6:
			g.translate(offsetX, offsetY);
			// Display images
			try {
				Image image;
				Image images[] = new Image[encodedImages.length];
				long start = System.currentTimeMillis();
				Tile t;
				// Each group image is decoded once and then drawn clipped to each of its tiles.
				// The time taken is the decode time used by createSteps().
				for (int i = 0; i < encodeIndex; i++) {
					t = tiles[i];
					image = images[t.group];
					if (image == null) {
						image = Image.createImage(encodedImages[t.group], 0,
							encodedImages[t.group].length);
						images[t.group] = image;
					}

					g.setClip(t.x, t.y, t.width, t.height);
					g.drawImage(image, t.groupX, t.groupY, Graphics.LEFT
						| Graphics.TOP);
				}
				totalMillis = (int) (System.currentTimeMillis() - start);

				// Destroy images for the garbage collector
				for (int i = 0; i < images.length; i++) {
					images[i] = null;
					encodedImages[i] = null;
				}
				encodedImages = null;
			}
			catch (Throwable th) {
				state = -128;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Get the displayable canvas.
	 * 
	 * @param title         the title prefix
	 */
	public final Displayable getDisplayable(String title) {
		return this;
	}

	/**
	 * Configure object before activation.
	 * 
	 * @param midlet        the MIDlet object
	 * @param settings      configuration settings
	 * @param host          benchmark host API
	 */
	public final void initialize(MIDlet midlet, ConfigFile settings, SystemInfo host)
	{
		this.midlet = midlet;
		this.settings = settings;
		this.host = host;

		// View settings
		minTimeMsecs = settings.getInt("MinTimeMsecs", 500);
		maxTimeMsecs = settings.getInt("MaxTimeMsecs", 40000);
		minTimeMsecsTotal = settings.getInt("MinTimeMsecsTotal", 5000);
		warmupImages = settings.getInt("WarmupImages", 8);
	}

	/**
	 * Deactivate this module but don't remove configuration settings.
	 */
	public final void deactivate() {
		// State 1 shows the title and preview, and createSteps() only starts from it. Clearing
		// occupied and the tile lists makes the next run place tiles from scratch.
		state = 1;

		totalMillis = 0;
		prevIndex = 0;
		prevX = 0;
		prevY = 0;
		offsetX = 0;
		offsetY = 0;
		scaledWidth = 0;
		scaledHeight = 0;
		encodedImages = null;
		tiles = null;
		occupied = null;
		tileCount = 0;
		encodeIndex = 0;
		drawIndex = 0;
		finished = false;
		complete = false;
	}

	/**
	 * Retrieve state.
	 */
	public final byte getState() {
		return state;
	}

	/**
	 * Inputs are masked to 0..255 before prediction. Ties go first to a, then to b, then to c.
	 */
	private static short paeth(short a, short b, short c) {
		// A=left, B=above, C=upper left
		a &= 0xff;
		b &= 0xff;
		c &= 0xff;

		// p = a + b - c
		short p = (short) (a + b - c);

		// pa = abs(p - a)
		short pa = (short) (p > a ? p - a : a - p);

		// pb = abs(p - b)
		short pb = (short) (p > b ? p - b : b - p);

		// pc = abs(p - c)
		short pc = (short) (p > c ? p - c : c - p);

		// return nearest of a,b,c
		// breaking ties in order a,b,c
		if (pa <= pb && pa <= pc) {
			return a;
		}
		else if (pb <= pc) {
			return b;
		}
		return c;
	}

	/**
	 * The data holds w*3 bytes per row and no filter-type byte. Inside paeth(), its first argument
	 * is the byte three positions back, its second is the byte directly above, and its third is
	 * the byte three positions back in the row above. Bytes outside the image count as 0.
	 */
	private static void unfilterPaeth(byte data[], int w, int h) {
		// Reverse the Paeth filter on RGB rows, j points one row above i
		int w2 = w * 3;
		int i = 0;
		int j = -w2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w2; x++) {
				short a, b, c;
				if (x < 3) {
					a = b = c = 0;
					if (y == 0) {
						c = 0;
					}
					else {
						c = data[j];
					}
				}
				else {
					if (y == 0) {
						a = c = 0;
					}
					else {
						a = data[j - 3];
						c = data[j];
					}
					b = data[i - 3];
				}
				data[i] += paeth(b, c, a);
				i++;
				j++;
			}
		}
	}
	
	/**
	 * Initialize test.
	 * 
	 * This method will do first-time operations, but the benchmark can be
	 * repeated multiple times and each time reinitialized.
	 */
	public final void activate() {
		
		// Open encoder instance
		encoder = (PngEncode) ModulePool.acquireModule(midlet,
			settings.getString("Encoder", null), host, true);
		
		try {
			// Open image 
			DataInputStream raw = host.openDataStream(
				settings.getString("DataName", null));
			DataInputStream inputs = new DataInputStream(raw);

			// Read image parameters
			width = inputs.readInt();
			height = inputs.readInt();

			// Read image pixel
			pixels = new byte[width * height * 3];
			// Pixels are packed RGB, three bytes per pixel, in row order after the two int
			// dimensions; the stream may deliver them in several reads.
			inputs.readFully(pixels);
			
			// Unfilter image
			unfilterPaeth(pixels, width, height);
		}
		catch (Throwable ex) {
			host.release();
			// Any read or decode failure releases the host and aborts activation.
			throw new IllegalStateException();
		}
		
		host.release();
	}

	/**
	 * Prepare object for the next iteration.
	 */
	public final void prepare() {
	}

	/**
	 * Clean up and release used resources.
	 */
	public final void destroy() {
		
		if (encoder != null) {
			ModulePool.releaseModule(encoder);
			encoder = null;
		}
		
		pixels = null;
		midlet = null;
		settings = null;
		host = null;
	}

	/**
	 * Set the state.
	 */
	public final void setState(byte state) {
		this.state = state;
	}

	/**
	 * Process events.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == TestImpl.abortCommand) {
			// 32 ends the loop in createSteps(), which leaves the loop at any state other than 2
			// to 7.
			state = 32;
		}
	}
}
