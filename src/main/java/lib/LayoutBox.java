/*
 * Lays out tagged text into positioned draw commands as a tree of nested boxes, one per open tag.
 * A box scans forward with context.scanTag, builds a child for each opening tag, wraps pending
 * text with context.computeBreak, and on a closing tag folds the child's position and line state
 * back into itself through mergeChild. Tables get a measuring pass that records column widths into
 * an array shared by their rows and cells, and the widths are fitted to the box before the real
 * pass. Centered and right-aligned boxes lay out one line at a time, each after a measuring pass
 * run from a snapshot to find the offset. Only a box with EMIT set calls context.addCommand.
 */
package lib;

import javax.microedition.lcdui.Font;

/**
 * A box keeps at most one open child, so an open chain of tags is a linked list through child that
 * is resumed from the top on each layout call.
 */
final class LayoutBox {

    /**
     * Shared scanner and output sink: tag scan results, break measurement, font lookup, commands
     * and the global extent all pass through it.
     */
    private final TextWrapper context;

    /**
     * The open child whose closing tag has not been reached, or null when the next tag must be
     * scanned; the child constructor sets it and mergeChild clears it.
     */
    private LayoutBox child;

    /**
     * Pending text span [start, end) taken from context.lineStart and lineEnd; start >= end means
     * nothing is pending, and layoutLine advances start as text is placed.
     */
    private int start;
    private int end;
    /**
     * Tag code packed as four ASCII characters in an int, e.g. 'P' << 24 for P or the letters B,
     * O, L, D for BOLD; the root box uses 0.
     */
    private int kind;

    /** EMIT, MEASURE, COLLECT_COLUMNS, STOP_AT_LINE_END, OVERFLOW, LINE_START,
        NEW_LINE, BLOCK, CLOSED and ALIGNED flags */
    private int flags;

    /**
     * -1 means nothing has been placed on the current line yet, and layoutLine then starts at
     * originX.
     */
    private int cursorX; // current layout position x
    private int lineY;   // current layout position y
    private int originX; // layout origin x
    private int width;
    /**
     * The parent resets it before each child layout and takes the max; in a measuring pass it
     * gives the content width.
     */
    private int extent; // rightmost x reached

    /**
     * Scan position handed to context.scanTag; layout ends once it reaches context.textLength with
     * no text pending.
     */
    private int pos;

    /**
     * Column widths of the enclosing table, one slot per cell index; the table, its rows and cells
     * share one array, so widths measured in cells are there for the table to balance.
     */
    private int segmentSizes[] = null;
    /**
     * Current column; TABL and TR reset it to -1 and each TD increments it before use.
     */
    private int segIndex;
    /**
     * With fontHeight 20, the 512 set for paragraphs becomes (20 * 512) >> 10 = 10 pixels in
     * layoutLine.
     */
    private int spacing; // space before the next line, in 1/1024 of the font height
    /**
     * Grows to the tallest font height used on the current line and is added to lineY when a new
     * line begins.
     */
    private int lineHeight;
    /**
     * Style bits passed to context.getFontByKey and addCommand; each tag kind sets or replaces a
     * bit group here.
     */
    private int fontStyle; // current font style

    /**
     * Root box spanning the whole width: originX 1 and cursorX -1 put the first text at x = 1, and
     * EMIT makes the pass produce commands.
     */
    public LayoutBox(final TextWrapper context, final int width, final int pos) {
        this.context = context;
        this.lineHeight = context.fontHeight;
        flags = EMIT | LINE_START;
        originX = 1;
        cursorX = -1;
        lineY = 0;
        this.pos = pos;
        this.width = width;
        this.extent = 0;
        kind = 0;
        segIndex = -1;
        segmentSizes = null;
        start = -1;
        end = -1;
    }

    /**
     * Runs after the child's closing tag: adopts its scan position, cursor and line height, keeps
     * only its line-state flags, and adjusts them by kind so block tags end the line while inline
     * tags let text continue on it.
     */
    private void mergeChild() {
        final LayoutBox c = child;
        child = null;

        pos = c.pos;
        cursorX = c.cursorX;
        lineHeight = c.lineHeight;
        int spacing = c.spacing;
        int flags = c.flags;
        int lineY = c.lineY;

        // context.extent tracks the lowest line y reached by any merged box; merging a TR reads it
        // to place the next row below its tallest cell.
        context.extent = Math.max(lineY, context.extent);

        // Mode bits and CLOSED belong to the child alone; dropping them keeps this box open.
        flags &= LINE_STATE;

        switch (c.kind) {
            case 'I' << 24 | 'N' << 16 | 'D' << 8 | 'E':
            case 'N' << 24 | 'A' << 16 | 'R' << 8 | 'R':
                // Text after an indented or narrowed block must start on a fresh line.
                flags = (flags & ~BLOCK) | NEW_LINE;
                break;
            case 'I' << 24 | 'T' << 16 | 'E' << 8 | 'M':
                flags = (flags & ~BLOCK) | NEW_LINE;
                break;
            case 'P' << 24:
                flags = (flags & ~BLOCK) | NEW_LINE;
                // After a paragraph at least half a font height of space precedes the next line.
                spacing = Math.max(spacing, 512);
                break;
            case 'T' << 24 | 'D' << 16:
                /* a cell ends inside its row: the row keeps its own line state */
                lineY = this.lineY;
                flags = ((flags & ~LINE_STATE) |
                    (this.flags & LINE_STATE));
                // A cell is only accepted directly inside a row; any other parent throws.
                if (kind != ('T' << 24 | 'R' << 16)) {
                    throw new IllegalArgumentException("TR TD");
                }
                final boolean collectColumns = (this.flags & COLLECT_COLUMNS) != 0;
                segIndex = c.segIndex;
                // In the table's measuring pass each column keeps its widest cell, measured from
                // the row's originX: a cell reaching 131 in a row at originX 1 records 130.
                if (collectColumns) {
                    segmentSizes[segIndex] = Math.max((c.extent -
                        originX), segmentSizes[segIndex]);
                }
                // The row's own pending spacing is kept, so a cell's spacing does not carry over
                // to the next cell.
                spacing = this.spacing;
                break;
            case 'T' << 24 | 'R' << 16:
                // A finished row moves lineY down to the lowest point any of its cells reached, as
                // recorded in context.extent.
                lineY = context.extent;
                flags = (flags & ~(LINE_START | BLOCK)) | NEW_LINE;
                spacing = 0;
                break;
            default:
                break;
        }

        this.spacing = spacing;
        // Only line-state bits are replaced; this box's mode bits and CLOSED status stay as they
        // were.
        this.flags = (this.flags & ~LINE_STATE) | flags;
        this.lineY = lineY;
    }

    /**
     * The low four bits are mode bits that layoutChildren copies from parent to child before every
     * child layout; the LINE_STATE bits describe the current line and are handed back on merge.
     */
    private static final int EMIT = 0x01;
    private static final int MEASURE = 0x02;
    private static final int COLLECT_COLUMNS = 0x04;
    private static final int STOP_AT_LINE_END = 0x08;
    private static final int OVERFLOW = 0x10;
    private static final int LINE_START = 0x20;
    private static final int NEW_LINE = 0x40;
    private static final int BLOCK = 0x80;
    private static final int CLOSED = 0x100;
    private static final int ALIGNED = 0x200;
    private static final int LINE_STATE = OVERFLOW | LINE_START | NEW_LINE | BLOCK;

    /**
     * Snapshot taken before a measuring pass: copies every field and deep-copies the child chain,
     * while segmentSizes is shared by reference.
     */
    private LayoutBox(final LayoutBox b) {
        start = b.start;
        end = b.end;
        kind = b.kind;
        flags = b.flags;
        cursorX = b.cursorX;
        lineY = b.lineY;
        originX = b.originX;
        width = b.width;
        extent = b.extent;
        pos = b.pos;
        segmentSizes = b.segmentSizes;
        segIndex = b.segIndex;
        spacing = b.spacing;
        lineHeight = b.lineHeight;
        fontStyle = b.fontStyle;
        context = b.context;

        if (b.child != null) {
            child = new LayoutBox(b.child);
        }
    }

    /**
     * Opens a child of the given kind: links itself as parent.child, inherits position, style and
     * geometry, then applies the kind's effect; an unknown kind throws RuntimeException.
     */
    private LayoutBox(final TextWrapper context, final LayoutBox parent, final int kind) {
        int flags;
        int width;
        int cursorX;
        int originX;
        int segIndex;
        int fontStyle;
        int[] segmentSizes;
        int spacing;

        this.kind = kind;
        parent.child = this;
        this.context = context;

        lineY = parent.lineY;
        lineHeight = parent.lineHeight;
        pos = parent.pos;
        extent = 0;

        fontStyle = parent.fontStyle;
        // Keeps mode and line-state bits below 0x100 but drops CLOSED and ALIGNED, so a new child
        // never starts closed.
        flags = parent.flags & 0xFF;
        width = parent.width;
        cursorX = parent.cursorX;
        originX = parent.originX;
        segIndex = parent.segIndex;
        segmentSizes = parent.segmentSizes;
        spacing = parent.spacing;

        switch (kind) {
            case 'B' << 24 | 'O' << 16 | 'L' << 8 | 'D':
                fontStyle |= 0x100;
                break;
            case 'C' << 24 | 'E' << 16 | 'N' << 8 | 'T':
            case 'L' << 24 | 'E' << 16 | 'F' << 8 | 'T':
            case 'R' << 24 | 'I' << 16 | 'G' << 8 | 'H':
                // ALIGNED makes layout handle one line at a time behind a measuring pass; LEFT
                // ends up with offset 0 there.
                flags |= ALIGNED | BLOCK;
                break;
            case 'I' << 24:
                fontStyle |= 0x200;
                break;
            case 'I' << 24 | 'N' << 16 | 'D' << 8 | 'E':
                // Indents on the left only: with indent 10, originX 1 and width 200 become 11 and
                // 190.
                width -= context.indent;
                originX += context.indent;
                flags |= BLOCK;
                break;
            case 'I' << 24 | 'T' << 16 | 'E' << 8 | 'M':
                flags |= BLOCK;
                break;
            case 'L' << 24 | 'A' << 16 | 'R' << 8 | 'G':
                fontStyle = (fontStyle & ~0xFF) | 0x10;
                break;
            case 'M' << 24 | 'E' << 16 | 'D' << 8 | 'I':
                fontStyle = (fontStyle & ~0xFF) | 0;
                break;
            case 'M' << 24 | 'O' << 16 | 'N' << 8 | 'O':
                fontStyle = (fontStyle & ~0xFF0000) | 0x200000;
                break;
            case 'N' << 24 | 'A' << 16 | 'R' << 8 | 'R':
                flags |= BLOCK;
                // Indents on both sides: with indent 10, width 200 becomes 180 and originX 1
                // becomes 11.
                width -= context.indent << 1;
                originX += context.indent;
                break;
            case 'P' << 24:
                flags |= BLOCK;
                spacing = Math.max(spacing, 512);
                break;
            case 'P' << 24 | 'R' << 16 | 'O' << 8 | 'P':
                fontStyle = (fontStyle & ~0xFF0000) | 0x400000;
                break;
            case 'S' << 24 | 'M' << 16 | 'A' << 8 | 'L':
                fontStyle = (fontStyle & ~0xFF) | 0x08;
                break;
            case 'S' << 24 | 'Y' << 16 | 'S' << 8 | 'T':
                fontStyle = (fontStyle & ~0xFF0000) | 0;
                break;
            case 'T' << 24 | 'A' << 16 | 'B' << 8 | 'L':
                // A table with more than NSEGMENTS cells in a row would index past this array.
                segmentSizes = new int[NSEGMENTS];
                segIndex = -1;
                break;
            case 'T' << 24 | 'D' << 16:
                // Each cell moves to the next column and starts with no text on its line.
                segIndex++;
                cursorX = -1;
                // While measuring, the cell keeps the full width so that its natural width can be
                // recorded.
                if ((flags & MEASURE) != 0) {
                    break;
                }
                // Otherwise the cell takes its balanced width and starts after all earlier
                // columns: with sizes 120 and 80, the cell at index 1 gets width 80 and originX +
                // 120.
                width = segmentSizes[segIndex];
                for (int x = 0; x < segIndex; x++) {
                    originX += segmentSizes[x];
                }
                break;
            case 'T' << 24 | 'R' << 16:
                flags |= BLOCK;
                segIndex = -1;
                break;
            case 'U' << 24:
                fontStyle |= 0x400;
                break;
            default:
                throw new RuntimeException();
        }

        this.spacing = spacing;
        this.fontStyle = fontStyle;
        this.flags = flags;
        this.width = width;
        this.cursorX = cursorX;
        this.originX = originX;
        this.segIndex = segIndex;
        this.segmentSizes = segmentSizes;
        this.start = -1;
        this.end = -1;
    }

    private static final int NSEGMENTS = 5;

    /**
     * Lays out a table in two passes: a measuring pass with EMIT off collects natural column
     * widths, the saved state is restored, the widths are fitted to the box width, and layout then
     * runs again for output.
     */
    private final void balanceSegments() {
        /* save state */
        int pos = this.pos;
        int flags = this.flags;
        int cursorX = this.cursorX;
        int originX = this.originX;
        int spacing = this.spacing;
        int lineY = this.lineY;
        int lineHeight = this.lineHeight;
        // The global extent is saved as well, since the measuring pass would otherwise push it
        // down.
        int extent = context.extent;

        /* compute segmentSizes */
        this.flags &= ~EMIT;
        this.flags |= MEASURE | COLLECT_COLUMNS;
        layout();

        /* restore state */
        this.context.extent = extent;
        this.originX = originX;
        this.cursorX = cursorX;
        this.lineY = lineY;
        this.flags = flags;
        this.pos = pos;
        this.spacing = spacing;
        this.lineHeight = lineHeight;

        /* balance segmentSizes */
        if (segmentSizes != null) {
            /* compute total width of segments */
            int total = 0;
            for (int i = 0; i < NSEGMENTS; ++i) {
                final int w = segmentSizes[i];
                if (w > 0) {
                    total += w;
                }
            }
            // Shrinking example with width 240 and sizes 200, 100: the first round cuts 200 by
            // min(50, 60) = 50 to 150, the second cuts 150 by min(37, 10) = 10, leaving 140 + 100
            // = 240.
            if (total > width) {
                /* subtract from largest segments, but only up to 1/4 each */
                while (total > width) {
                    /* select largest segment */
                    int maxI = 0;
                    for (int i = 1; i < NSEGMENTS; ++i) {
                        if (segmentSizes[i] > segmentSizes[maxI]) {
                            maxI = i;
                        }
                    }
                    /* subtract up to 1/4 of the segment's width */
                    final int reduce = Math.min(segmentSizes[maxI] >> 2, total - width);
                    segmentSizes[maxI] -= reduce;
                    total -= reduce;
                }
            } else if (total > 0 && total < width) {
                /* scale all segments up proportionally; a table without cells has none */
                final int scale = (width << 10) / total;
                for (int i = 0; i < NSEGMENTS; ++i) {
                    segmentSizes[i] = (segmentSizes[i] * scale) >> 10;
                }
            }
        }

        /* now layout for real */
        layout();
    }

    /**
     * Lays out children until the text ends, the box closes, or a box stopping at line end
     * overflows; aligned boxes force STOP_AT_LINE_END so that each round of the loop handles, and
     * offsets, one line.
     */
    public final void layout() {
        final boolean collectColumns = (flags & COLLECT_COLUMNS) != 0;
        final boolean center;
        if ((flags & ALIGNED) != 0) {
            center = true;
            flags |= STOP_AT_LINE_END;
        } else {
            center = false;
        }
        // breakAtEnd is false for aligned boxes, so they keep looping line by line instead of
        // returning at the first overflow.
        final boolean breakAtEnd = (collectColumns == false) &&
                ((flags & STOP_AT_LINE_END) != 0) && (center == false);
        final int origOriginX = originX;
        final int origWidth = width;

        while (true) {
            // Stops only when the scan has reached the end of the text and no text is pending.
            if ((pos >= context.textLength) && (start >= end)) {
                return;
            }

            // Only an emitting pass of an aligned box needs an offset; a measuring pass just
            // reports its extent.
            if (((flags & MEASURE) == 0) && center && ((flags & EMIT) != 0)) {
                /* get the centering offset from a measuring pass */
                extent = 0;
                // The snapshot restores position, pending span and child chain after the measuring
                // run, so the real run lays out the same line again.
                final LayoutBox saveBox = new LayoutBox(this);
                flags = (flags & ~EMIT) | MEASURE;
                layoutChildren();
                // The line's content width is how far the measured text reaches past the unshifted
                // origin.
                final int contentWidth = extent - origOriginX;
                flags = saveBox.flags;
                pos = saveBox.pos;
                start = saveBox.start;
                end = saveBox.end;
                // Forced to -1 so that the real run restarts the line at the shifted originX.
                cursorX = -1;
                extent = saveBox.extent;
                lineY = saveBox.lineY;
                spacing = saveBox.spacing;
                lineHeight = saveBox.lineHeight;
                child = saveBox.child;

                int offset = 0;
                switch (kind) {
                    // Example: width 200 and content 80 give offset 100 - 40 = 60 for CENT and 200
                    // - 80 = 120 for RIGH.
                    case 'C' << 24 | 'E' << 16 | 'N' << 8 | 'T':
                        offset = (width >> 1) - (contentWidth >> 1);
                        break;
                    case 'R' << 24 | 'I' << 16 | 'G' << 8 | 'H':
                        offset = width - contentWidth;
                        break;
                }
                originX = origOriginX + offset;
                width = origWidth - offset;
            }

            layoutChildren();

            // The shift lasts for one line only; the next round measures its own line.
            originX = origOriginX;
            width = origWidth;

            if ((breakAtEnd) && ((flags & OVERFLOW) != 0)) {
                return;
            }

            if ((flags & CLOSED) != 0) {
                return;
            }
        }
    }

    /**
     * Alternates between resuming the open child, scanning the next tag together with the text
     * before it, and laying out that pending text, until the text ends, the box closes or a line
     * overflows.
     */
    private final void layoutChildren() {
        final boolean innerBreak;
        // innerBreak stops at a child's first overflowing line so an aligned ancestor can offset
        // line by line; column measuring never stops early.
        if (((flags & COLLECT_COLUMNS) == 0) && ((flags & STOP_AT_LINE_END) != 0)) {
            innerBreak = true;
        } else {
            innerBreak = false;
        }

        while (pos < context.textLength) {

            if (child != null) {
                /* layout the child */
                child.extent = 0;
                child.originX = originX;
                child.width = width;
                child.flags = (child.flags & ~0x0F) |
                        (flags & 0x0F);
                child.layout();
                extent = Math.max(extent, child.extent);
                if ((child.flags & CLOSED) != 0) {
                    mergeChild();
                } else if ((innerBreak) && ((child.flags & OVERFLOW) != 0)) {
                    break;
                }

            } else if (start >= end) {

                /* get a child tag */
                pos = context.scanTag(kind, pos);
                start = context.lineStart;
                end = context.lineEnd;
                if (context.hasClosingTag) {
                    flags |= CLOSED;
                }
                if (context.hasOpeningTag) {
                    // The constructor links l as this.child, which is what mergeChild folds back
                    // in.
                    final LayoutBox l = new LayoutBox(context, this, context.tagValue);
                    if (l.kind == ('T' << 24 | 'A' << 16 | 'B' << 8 | 'L')) {
                        // Tables are measured and balanced before their real pass.
                        l.balanceSegments();
                    } else {
                        l.layout();
                    }
                    extent = Math.max(extent, l.extent);
                    if ((l.flags & CLOSED) != 0) {
                        mergeChild();
                    } else if ((innerBreak) && ((l.flags & OVERFLOW) != 0)) {
                        break;
                    }
                }

                if ((flags & CLOSED) != 0) {
                    break;
                }
            }

            /* lay out the pending text */
            if (start < end) {
                // Text left pending after an overflow stays between start and end, and a later
                // call continues from start.
                layoutLine();
            }

            // Any overflow ends this call; layout then decides whether to return or go on to the
            // next line.
            if ((flags & OVERFLOW) != 0) {
                break;
            }


        }
    }

    /**
     * Places the pending span with the box's font, wrapping across lines unless stopping at line
     * end, and emits one command per placed piece when EMIT is set; results go back into extent,
     * start, flags, lineY and cursorX.
     */
    private void layoutLine() {
        final boolean breakAtEnd = (this.flags & COLLECT_COLUMNS) == 0 &&
                (this.flags & STOP_AT_LINE_END) != 0;

        int flags = this.flags;
        int cursorX = this.cursorX;
        int lineY = this.lineY;
        final int origOriginX = this.originX;
        final int origWidth = this.width;
        int start = this.start;
        final int end = this.end;
        int extent = this.extent;

        final Font useFont = context.getFontByKey(fontStyle);
        lineHeight = Math.max(context.fontHeight, lineHeight);
        // Pending spacing is turned into pixels once and cleared, so it applies to a single line.
        final int spacing = (context.fontHeight * this.spacing) >> 10;
        this.spacing = 0;

        /* see if we must start a new line */
        if (((flags & (OVERFLOW | NEW_LINE | BLOCK)) != 0 || spacing > 0)
                && ((flags &= ~(OVERFLOW | NEW_LINE | BLOCK)) & LINE_START) == 0) {
            flags |= LINE_START;
            lineY += lineHeight;
            cursorX = -1;
            lineHeight = context.fontHeight;
        }

        int y = lineY + spacing;
        boolean overflow = false;
        // Width left on the line: originX 1, width 100 and cursorX 41 leave 60, while cursorX -1
        // counts as nothing used.
        int available = origWidth - Math.max((cursorX - origOriginX), 0);
        int remaining = end - start;

        while (remaining > 0) {
            if (available > 0) {
                // computeBreak sets breakIndex, the count of characters that fit, and breakWidth,
                // their width.
                context.computeBreak(start, remaining, useFont, available);
                if (context.breakIndex < remaining) {
                    overflow = true;
                }
                // Nothing fits at the start of an empty line, so wrapping could make no progress
                // and an exception is thrown.
                if ((context.breakIndex == 0) && ((flags & LINE_START) != 0)) {
                    throw new IllegalStateException("width");
                }
            } else {
                // A full line takes nothing more, so the text has to continue on the next line.
                context.breakIndex = 0;
                overflow = true;
            }

            if (context.breakIndex > 0) {
                if (cursorX < 0) {
                    cursorX = origOriginX;
                }
                if ((flags & EMIT) != 0) {
                    context.addCommand(fontStyle, cursorX, y, start, context.breakIndex);
                }
                start += context.breakIndex;
                available -= context.breakWidth;
                remaining -= context.breakIndex;
                cursorX += context.breakWidth;
                flags &= ~LINE_START;
            }

            if (cursorX > extent) {
                extent = cursorX;
            }

            // When stopping at line end, the rest of the span stays pending and OVERFLOW tells the
            // caller to return.
            if (overflow && breakAtEnd) {
                flags |= OVERFLOW;
                break;
            }
            if (((flags & LINE_START) != 0) || !overflow) {
                continue;
            }
            if (breakAtEnd) {
                break;
            }
            /* wrap to the next line */
            flags |= LINE_START;
            // Wrapping moves down by the tallest line just finished and resets the height to the
            // current font.
            y += lineHeight;
            lineHeight = context.fontHeight;
            cursorX = -1;
            available = origWidth;
            overflow = false;
        }

        if (overflow) {
            flags |= OVERFLOW;
        }
        this.extent = extent;
        this.start = start;
        this.flags = flags;
        // lineY takes y, so spacing added before the first line becomes part of the stored
        // position.
        this.lineY = y;
        this.cursorX = cursorX;
    }

}
