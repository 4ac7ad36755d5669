package lib;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out tagged text into drawing commands and paints the visible ones,
 * with vertical scrolling.
 */
public final class TextWrapper {

	// Tag extraction
	boolean hasOpeningTag;
	boolean hasClosingTag;

	// Active font
	private Font font;
	// Font id composed of integer: bits 0-8:size,bits 8-16:style,
	// bits 16-24:face
	private int fontKey;
	// Current and maximum scroll position
	public volatile int scrollPos;
	int maxScroll;
	// Height of active font
	int fontHeight;
	// Height of the laid out text
	int extent;
	// Entire length of section
	int textLength = 0;
	// Position in the text where the layout starts
	int textStart;

	// Command buffer
	private int commandCount;
	private int[] commands;
	/** Characters related to this wrapper. */
	char[] chars;
	/**
	 * Start of text line.
	 */
	int lineStart;
	/**
	 * End of text line.
	 */
	int lineEnd;
	/**
	 * Tag read last.
	 */
	int tagValue;
	/** Best length to break (excludes tags). */
	int breakIndex;
	/** Measure for drawing length segment. */
	int breakWidth;
	int indent;

	/**
	 * Creates object drawing the chars.
	 */
	public TextWrapper(StringBuffer text, int textStart,
							 int length, int viewWidth, int viewHeight) {
		breakIndex = 0;
		breakWidth = 0;
		fontHeight = 0;
		indent = 8;
		chars = new char[length];
		this.textStart = textStart;
		text.getChars(0, length, chars, 0);
		textLength = length;
		commandCount = 0;
		commands = new int[2560];
		scrollPos = 0;
		maxScroll = 0;
		extent = 0;
		indent = viewWidth >> 4;
		applyFont(Font.getDefaultFont(), 0);
		new LayoutBox(this, viewWidth - 2,
							this.textStart).layout();
		int scrollLimit = 0;
		// Scrolling is allowed only when laid-out height plus a 40 pixel margin exceeds the view;
		// the same margin is added to maxScroll.
		if (extent + 40 > viewHeight) {
			scrollLimit = Math.max(
											 extent - viewHeight, 0)
							  + 40;
		}
		this.maxScroll = scrollLimit;
	}

	/**
	 * Queue a command.
	 * 
	 * @param lineY
	 *            Absolute position in y
	 * @param startX
	 *            Absolute position in x
	 * @param commandFontKey
	 *            - font id
	 * @param charStart
	 *            - section characters
	 * @param charLength
	 *            - length of characters to canvas
	 */
	final void addCommand(int commandFontKey, int startX, int lineY,
								 int charStart, int charLength) {
		// Resize the commands array if index is at full length.
		int count = commandCount;
		if (count == commands.length) {
			int newCapacity = commands.length << 1;
			int[] grown = new int[newCapacity];
			System.arraycopy(commands, 0, grown, 0, count);
			commands = grown;
		}
		// Fill array.
		commands[count++] = lineY;
		commands[count++] = startX;
		commands[count++] = commandFontKey;
		commands[count++] = charStart;
		commands[count++] = charLength;
		// Write counts
		commandCount = count;
	}

	/**
	 * Iterates through commands, filtering those which are visible.
	 */
	public final void paint(Graphics g) {
		// Draw only segment now visible, with a margin of 20 pixels.
		int begin = scrollPos + g.getClipY() - 20;
		int end = scrollPos + g.getClipY() + g.getClipHeight() + 20;
		// Iterate over commands to find visible sections
		int commandCount = this.commandCount;
		int[] commands = this.commands;
		int i = 0;
		// Commands are five ints with y first, and layout appends them in increasing y, so
		// skipping ahead by y before drawing is valid.
		while (i < commandCount && commands[i] < begin) {
			i += 5;
		}

		while (i < commandCount && commands[i] < end) {
			// Retrieve verb parameters
			int lineY = commands[i] - scrollPos;
			int startX = commands[i + 1];
			int commandFontKey = commands[i + 2];
			int charStart = commands[i + 3];
			int charLength = commands[i + 4];
			g.setFont(getFontByKey(commandFontKey));
			g.drawChars(chars, charStart, charLength,
						startX, lineY, Graphics.TOP | Graphics.LEFT);
			i += 5;
		}
	}

	/**
	 * Scrolls by delta, keeping the position between 0 and maxScroll.
	 */
	public final void scroll(int delta) {
		// prevents scrolling to chunk before start or after end
		scrollPos = Math.min(maxScroll, Math.max(scrollPos + delta, 0));
	}

	/**
	 * Makes the font active and records its key.
	 */
	private Font applyFont(Font f, int id) {
		this.font = f;
		// The width results are not used.
		f.charWidth('m');
		f.charWidth('i');
		fontHeight = f.getHeight();
		// get font by mixing font characteristics
		int key;
		if (id == 0) {
			int style = f.getStyle();
			int size = f.getSize();
			int face = f.getFace();
			// With the default font key 0 is reserved, so the key is built from face, style and
			// size instead.
			key = ((style & 0xFF) << 8) | (size & 0xFF) | ((face & 0xFF) << 16);
		}
		else {
			key = id;
		}
		this.fontKey = key;
		return f;
	}

	final Font getFontByKey(int key) {
		// Skip any parsing task if same values
		if (key == fontKey) {
			return font;
		}
		// Change to different font
		Font f = null;
		try {
			f = Font.getFont((key >>> 16 & 0xFF),
					(key >>> 8 & 0xFF),
					(key & 0xFF));
		}
		catch (Throwable ignore) {
			// Font key strange
		}
		if (f == null) {
			f = Font.getDefaultFont();
		}
		return applyFont(f, key);
	}

	/**
	 * Moves index to next parsable token.
	 * Returns new index.
	 */
	final int scanTag(int fromTag, int index) {
		char[] chars = this.chars;
		hasClosingTag = false;
		hasOpeningTag = false;
		lineEnd = -1;
		lineStart = -1;
		tagValue = 0;
		// Keep track of states
		int state = 0;
		// Characters skipped as repeated white-space
		int skipped = 0;
		int whiteSpaces = 0;
		// Tag open/close
		boolean closes = false, opens = true;
		// Tag name being read, up to four letters
		int tagLength = 0;
		int tag = 0;
		// Operate on bytes up to length
		while (true) {
			boolean isEnd = false;
			int at = index + skipped;
			char c;
			// Reach end of characters
			if (at < textLength) {
				c = chars[at];
				// Replace sequential whitespace with ' '
				if (skipped > 0) {
					chars[at] = ' ';
				}
				if (c <= ' ') {
					whiteSpaces++;
					c = ' ';
					chars[at] = ' ';
				}
				else {
					whiteSpaces = 0;
				}
				// Only the first of a whitespace run is kept; the rest are counted in skipped.
				if (whiteSpaces > 1) {
					skipped++;
					continue;
				}
			}
			else {
				c = ' ';
				isEnd = true;
			}
			// Process
			switch (state) {
				case 0: {
					if (c == '<') {
						state = 1;
					}
					else {
						// Parsable line
						this.lineStart = index;
						this.lineEnd = index + 1;
						state = 10;
					}
				}
				break;
				case 1: {
					if (c == '/') {
						closes = true;
						opens = false;
						state = 2;
						break;
					}
					// Do not break.
				}
				case 2: {
					if (c < 'A' || c > 'Z') {
						throw new IllegalArgumentException();
					}
					state = 3;
					// Tag letters are packed high byte first, at most four; "B" gives 0x42000000.
					tag = (byte) c << ((3 - tagLength++) << 3);
				}
				break;
				case 3: {
					if (c == '/') {
						closes = true;
						state = 4;
						break;
					}
					if (c >= 'A' && c <= 'Z') {
						if (tagLength < 4) {
							tag |= (byte) c << ((3 - tagLength++) << 3);
						}
						state = 3;
						break;
					}
					// Expect end of tag; do not break.
				}
				case 4: {
					if (c == '>') {
						state = 5;
						break;
					}
					throw new IllegalArgumentException();
				}
				case 5: {
					if (opens) {
						tagValue = tag;
						hasOpeningTag = true;
					}
					if (closes) {
						tagValue = tag;
						hasClosingTag = true;
						// Verify opening and closing
						if (fromTag != tagValue) {
							throw new IllegalArgumentException();
						}
					}
					isEnd = true;
				}
				break;
				case 10: {
					if (c == '<') {
						// Don't end immediately, instead record potential end.
						if (this.lineEnd < 0) {
							lineStart = -1;
							lineEnd = -1;
							state = 1;
						}
						else {
							isEnd = true;
							this.lineEnd = index;
							// A trailing space before a tag is not part of the line.
							if (chars[lineEnd - 1] == ' ') {
								this.lineEnd--;
							}
						}
					}
					else {
						this.lineEnd = index;
					}
				}
				break;
				default: {
					throw new IllegalStateException();
				}
			} // Switch
			if (isEnd) {
				if (state == 5 || state == 10) {
					// Restore continuous text.
					if (at < textLength) {
						chars[at] = c;
						// Discard line if white-space
						if (this.lineStart + 1 == this.lineEnd
										   && chars[this.lineStart] == ' ') {
							// A line holding just one space is skipped and scanning resumes at the
							// same index.
							return scanTag(fromTag, index);
						}
						else {// Parse valid one.
							return index;
						}
					}
					else {
						// Reached end; no valid tags
						return textLength;
					}
				}
				throw new IllegalArgumentException();
			}
			else {// During operation en route
				if (skipped > 0) {
					chars[index] = c;
				}
				index++;
			}
		}
	}

	/**
	 * Computes how many characters of the text fit into the given width,
	 * breaking after a space where possible.
	 */
	public final void computeBreak(int start, int end, Font f,
								   int span) {
		// Do not read beyond section
		int lower = 0; // Entire segment not fitting.
		// Caps the candidate length at 120 characters whatever end is.
		int upper = Math.min(end + 1, 120);
		// Take middle approximation
		int w = f.charsWidth(chars, start, end);
		// Range where width lies
		int range = end;
		// repeat until the width matches or the range is narrowed down
		while (w != span) {
			if (lower + 1 >= upper) {
				break;
			}
			// Approximate range
			int perBlock = (range << 10) / w;
			int lowerWidth = 0;
			if (lower > 0) {
				lowerWidth = f.charsWidth(
						this.chars, start, lower);
			}
			// Find best
			range = lower + (((span - lowerWidth) * perBlock)
								 >> 10);
			// Pessimistic.
			if (range <= lower) {
				range = lower + 1;
			}
			if (range >= upper) {
				range = upper - 1;
			}
			w = f.charsWidth(
					this.chars, start, range);
			// If reach inadequate limits
			if (w > span) {
				upper = range;
			}
			else {
				if (w < span) {
					lower = range;
				}
			}
			if (lower == upper || w == span) {
				break;
			}
			if (lower + 1 == upper) {
				range = lower;
				break;
			}
		}
		// if different from everything
		if (range < end) {
			// Search for word
			if (this.chars[start + range] == ' ') {
				range++;
			}
			// Cutting inside a word backs up to the last space so whole words wrap.
			if (range > 0 && this.chars[start + range - 1] != ' '
								&& this.chars[start + range] != ' '
								&& this.chars[start + range] != '<') {
				for (int i = range; i > 1; i--) {
					if (this.chars[start + i - 1] == ' ') {
						range = i;
						w = f.charsWidth(chars, start,
										 range - 1);
						break;
					}
				}
			}
		}
		if (range <= 0) {
			// Nonempty segment.
			this.breakIndex = 0;
			this.breakWidth = 0;
			return;
		}
		this.breakWidth = w;
		this.breakIndex = range;
	}

}
