/*
 * Fits one shared text into lines for an area and presents it as mode chooses. Mode 1 scrolls
 * pixel by pixel, on its own while hidden and by keys otherwise; mode 2 types each page out a
 * character at a time; any other mode steps by lines or pages on key repeat. Text, width cache and
 * position are static and shared by every instance, while area size, styles and flags are per
 * instance. The expected call order is initStatics, open, setText, then update each frame, render
 * to draw and advance to finish or turn a page.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedTextRendererSmall {

    private static String text;
    private static int trimmedLength; // length without trailing '|' and spaces
    public static int lineIndex;
    public static int lineCount;
    private static int offset;
    /**
     * Per-line character counts from the start of the text, -1 until measured; at most 128 lines
     * are laid out.
     */
    private static short[] lineWidths = new short[128];
    private static int lastTick;
    /**
     * First line's pixel shift: -1 at rest, so lines are drawn from y = scrollY + pixelScroll + 1
     * = 0, and lower values mean that line has slid up.
     */
    private static int scrollY;
    /**
     * Downward shift spent before scrollY changes; cyclic texts begin with it so they come in from
     * below.
     */
    private static int pixelScroll;
    private static int scrollOffset;
    private static int charOffset;
    /**
     * Line being revealed in mode 2, drawn at pixelOffset with charOffset characters shown.
     */
    private static int cursor;
    private static int cursorLineStart;
    private static int pixelOffset;
    private static boolean active;
    private static boolean wrapped;
    private static boolean initialized = false;

    public int mode;
    private int areaWidth;
    private int areaHeight;
    private int bodyStyle;
    private int headStyle;
    private int rowHeight;
    public long textId;
    private boolean hidden = false;
    public boolean compact = false;
    public boolean cyclic = false;
    public boolean pageBreaks = false;
    public static String placeholder = "{i}";

    public PagedTextRendererSmall(int mode) {
        this.mode = mode;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
        lastTick = GameEngine.now();
    }

    public static final int getPixelScroll() {
        return pixelScroll;
    }

    public static final void setScrollOffset(int value) {
        scrollOffset = value;
    }

    public final void render(Graphics graphics) {
        this.renderAt(graphics, 0, 0);
    }

    private void renderAt(Graphics graphics, int x, int y) {
        GameEngine.beginTextArea(this.textId, x, y);
        int anchor = this.compact ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        // During a mode 2 reveal, the finished lines lineIndex to cursor - 1 are drawn at the top
        // and the cursor line at pixelOffset, limited to charOffset characters; otherwise all
        // lineCount lines are drawn from scrollY + pixelScroll + 1.
        if (this.mode == 2 && !this.atEnd()) {
            if (GameEngine.showsRevealedLines()) {
                GameEngine.drawTextLines(graphics, 0, 0, text, offset, lineWidths, -1, lineIndex, this.cursor - lineIndex, this.headStyle, this.bodyStyle, anchor, wrapped);
            }

            GameEngine.drawTextLines(graphics, 0, pixelOffset, text, cursorLineStart, lineWidths, charOffset, cursor, 1, this.headStyle, this.bodyStyle, anchor, wrapped);
        } else {
            GameEngine.drawTextLines(graphics, 0, scrollY + pixelScroll + 1, text, offset, lineWidths, -1, lineIndex, lineCount, this.headStyle, this.bodyStyle, anchor, wrapped);
        }

        GameEngine.endTextArea();
    }

    public final void advance() {
        // While mode 2 is still revealing, the page is finished at once: cursorLineStart is summed
        // up to the last laid-out line, which becomes the fully shown cursor line.
        if (!this.atEnd()) {
            for (int line = cursor; line < lineIndex + lineCount - 1; ++line) {
                cursorLineStart += lineWidths[line];
            }

            cursor = lineIndex + lineCount - 1;
            charOffset = lineWidths[cursor];
        } else {
            if (pixelScroll > 0) {
                pixelScroll = 0;
            } else {
                // The next top line follows the lineCount lines on screen; mode 2 restarts its
                // reveal there, and mode 1 steps back one since its last counted line was only
                // partly visible. Example: lineIndex 0 and lineCount 5 in mode 1 give lineIndex 4
                // and scrollY -1.
                lineIndex += lineCount;
                int line;
                if (this.mode == 2) {
                    charOffset = 0;

                    for (line = cursor; line < lineIndex; ++line) {
                        cursorLineStart += lineWidths[line];
                    }

                    cursor = lineIndex;
                    pixelOffset = 0;
                }

                if (this.mode == 1) {
                    scrollY = -1;
                    --lineIndex;
                }
            }

            this.layoutLines();
        }

        lastTick = GameEngine.now();
        GameEngine.requestRepaint(true);
    }

    /**
     * Always true outside mode 2; in mode 2 true only when the last laid-out line is fully
     * revealed.
     */
    public final boolean atEnd() {
        boolean result = true;
        if (this.mode == 2) {
            boolean onLastLine = cursor == lineIndex + lineCount - 1;
            boolean lineComplete = charOffset >= lineWidths[cursor];
            result = onLastLine && lineComplete;
        }

        return result;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean hasMore() {
        return lineIndex > 0 || scrollY < -1;
    }

    public final int getRowHeight() {
        // Gives -128 in place of rowHeight while hidden, or once layout reached the end of the
        // text and the page is fully shown.
        return !isActive() && this.atEnd() || this.hidden ? -128 : rowHeight;
    }

    public final void open(long textId, int bodyStyle, int headStyle, int rowHeight) {
        this.textId = textId;
        // Area width and height are read from the text id; widths are cleared since they were
        // measured for the old areaWidth.
        this.areaWidth = AppTHQTemplate.getMiddle16(textId);
        this.areaHeight = AppTHQTemplate.getLow16(textId);
        this.bodyStyle = bodyStyle;
        this.headStyle = headStyle;
        lineIndex = 0;
        offset = 0;
        active = true;
        this.rowHeight = rowHeight;
        clearLineWidths();
    }

    public final void setText(String value) {
        text = value;
        // value must not be null. Example: "hi| " has length 4 but trimmedLength 2.
        trimmedLength = value.length();

        // Exclude trailing '|' and space characters from the length.
        for (int index = value.length() - 1; index >= 0; --index) {
            char ch = value.charAt(index);
            if (ch != '|' && ch != ' ') {
                break;
            }
            --trimmedLength;
        }

        wrapped = AppTHQTemplate.hasSoftHyphen(value);
        // Clearing widths and resetting state must precede layout, because layoutLines reuses
        // cached widths and starts from lineIndex and scrollY.
        clearLineWidths();
        this.resetState();
        this.layoutLines();
    }

    public static String getText() {
        return text;
    }

    public static void clearText() {
        text = null;
        trimmedLength = 0;
    }

    public final void update() {
        switch(this.mode) {
            case 1:
                this.updateScroll();
                break;
            case 2:
                this.updatePageScroll();
                break;
            default:
                this.autoScroll();
        }

    }

    // Layout greedy pass: packs lines until viewport full.
    private void layoutLines() {
        // Starting at scrollY + 1 treats the part of the first line already above the area as free
        // room; scrollY -5 starts height at -4.
        int height = scrollY + 1;
        lineCount = 0;
        computeOffset();

        int pos = offset;
        int style = -1;
        // Example with areaHeight 50 and 12-pixel lines at rest: heights 12, 24, 36 and 48 fit and
        // the fifth reaches 60, so other modes keep four lines while mode 1 also counts the partly
        // visible fifth without moving pos past it.
        while (pos < trimmedLength && height < this.areaHeight && lineIndex + lineCount < 128) {
            style = AppTHQTemplate.chooseStyle(style, text, pos, this.headStyle, this.bodyStyle);
            if (lineWidths[lineIndex + lineCount] < 0) {
                // Each line is measured once for areaWidth and reused by later layouts of the same
                // text.
                lineWidths[lineIndex + lineCount] = (short) GameEngine.measureLine(style, this.areaWidth, text, pos);
            }

            height += GameEngine.lineHeight(style);
            if (this.mode == 1 ? height < this.areaHeight : height <= this.areaHeight) {
                pos += lineWidths[lineIndex + lineCount];
                if (this.mode != 1) {
                    ++lineCount;
                }
            }

            if (this.mode == 1) {
                ++lineCount;
            }

            // Stop after a line that contains a 'p' marker.
            int lineStart = pos - lineWidths[lineIndex + lineCount - 1];
            int marker = AppTHQTemplate.indexOfTag(text, 'p', lineStart, pos);
            // A line containing 'p' ends the page only when pageBreaks is set.
            if (marker >= lineStart && marker < pos && this.pageBreaks) {
                break;
            }
        }

        // The end of the text or the line cap makes layout inactive, except in cyclic mode 1 while
        // offset is still inside the text, so remaining lines keep scrolling off the top.
        if (pos >= trimmedLength || lineIndex + lineCount >= 128) {
            if (this.mode != 1 || !this.cyclic || offset >= trimmedLength) {
                setActive(false);
                return;
            }
        }

        setActive(true);
    }

    private static void computeOffset() {
        offset = 0;
        for (int i = 0; i < lineIndex; i++) {
            offset += lineWidths[i];
        }
    }

    private void autoScroll() {
        int tick;
        // Moves only when pollRepeat(lastTick, 800) returns a non-negative tick, stored as
        // lastTick once the view changes.
        if ((tick = GameEngine.pollRepeat(lastTick, 800)) >= 0) {
            this.scrollByKey(GameEngine.getKeyDirection(), tick);
        }
    }

    private void rewindLines() {
        // Steps back line by line while the summed heights fit areaHeight, starting with the
        // current top line, and stops before a second line holding a 'p' marker, landing on the
        // start of the previous page; lineIndex 0 also ends it.
        int height = 0;
        int pos = offset;
        height += GameEngine.lineHeight(AppTHQTemplate.chooseStyle(-1, text, pos, this.headStyle, this.bodyStyle));
        boolean markerSeen = false;

        int marker;
        for(marker = 0; height <= this.areaHeight && lineIndex > 0; height += GameEngine.lineHeight(AppTHQTemplate.chooseStyle(-1, text, pos, this.headStyle, this.bodyStyle))) {
            int lineStart = pos - lineWidths[lineIndex - 1];
            if ((marker = AppTHQTemplate.indexOfTag(text, 'p', lineStart, pos)) >= lineStart && marker < pos) {
                if (markerSeen) {
                    return;
                }

                markerSeen = true;
            }

            --lineIndex;
            pos = lineStart;
        }

    }

    private void updateScroll() {
        if (this.hidden) {
            int now = GameEngine.now();
            if (isActive()) {
                // At least one pixel per call, more when several scroll intervals passed since
                // lastTick, so speed depends on time rather than frame rate.
                int step = AppTHQTemplate.max((now - lastTick) / GameEngine.scrollInterval, 1);
                lastTick = now;
                if (pixelScroll > 0) {
                    pixelScroll = AppTHQTemplate.max(pixelScroll - step, 0);
                } else {
                    // A first line fully above the area is dropped and its height added back:
                    // scrollY -1, a 10-pixel line and step 10 give -11, then lineIndex + 1 and
                    // scrollY -1.
                    scrollY -= step;
                    int firstLineHeight;
                    if ((firstLineHeight = GameEngine.lineHeight(AppTHQTemplate.chooseStyle(-1, text, offset, this.headStyle, this.bodyStyle))) + scrollY < 0) {
                        ++lineIndex;
                        scrollY += firstLineHeight;
                    }
                }

                this.layoutLines();
                GameEngine.requestRepaint(true);
            }
        } else {
            this.scrollOnKey(GameEngine.getKeyDirection());
        }
    }

    // Reveals the current line over time, then moves on to the next one.
    private void updatePageScroll() {
        if (!this.atEnd()) {
            // A completed line that is not the last moves the cursor down by its height in
            // pixelOffset.
            if (charOffset >= lineWidths[cursor]) {
                charOffset = 0;
                // cursorLineStart is the character position where the cursor line starts.
                int style = AppTHQTemplate.chooseStyle(-1, this.text, cursorLineStart, this.headStyle, this.bodyStyle);
                pixelOffset += GameEngine.lineHeight(style);
                cursorLineStart += lineWidths[cursor];
                ++cursor;
            } else {
                int now;
                int elapsed = (now = GameEngine.now()) - lastTick;
                // Reveals one character per 30 ms. lastTick moves on only by the characters' 30 ms
                // each, so short frames and the leftover of longer ones accumulate.
                elapsed /= 30;
                // Example: 100 ms reveals 3 characters, lastTick moves by 90 ms, and 10 ms carry
                // over.
                charOffset = AppTHQTemplate.min(charOffset + elapsed, lineWidths[cursor]);
                if (elapsed > 0) {
                    lastTick += elapsed * 30;
                }
            }

            // Completing the page marks the engine dirty and repaints with true; otherwise the
            // repaint request passes false.
            if (this.atEnd()) {
                GameEngine.setDirty();
                GameEngine.requestRepaint(true);
            } else {
                GameEngine.requestRepaint(false);
            }

        }
    }

    private static void setActive(boolean value) {
        if (value != active) {
            active = value;
            GameEngine.setDirty();
        }

    }

    private static void clearLineWidths() {
        // lineWidths must be allocated, so initStatics has to run again after releaseStatics
        // before open or setText.
        for (int i = 0; i < 128; i++) {
            lineWidths[i] = -1;
        }
    }

    private void resetState() {
        lineIndex = 0;
        offset = 0;
        active = true;
        scrollY = -1;
        // Cyclic text begins pixelScroll lower: areaHeight 60 and scrollOffset 4 draw the first
        // line at y 64, and setHidden(true) makes mode 1 scroll it in automatically.
        if (this.cyclic) {
            pixelScroll = this.areaHeight + scrollOffset;
            this.setHidden(true);
        } else {
            pixelScroll = 0;
        }

        charOffset = 0;
        cursor = 0;
        cursorLineStart = 0;
        pixelOffset = 0;
        lastTick = GameEngine.now();
    }

    private void scrollByKey(int key, int tick) {
        int previous = lineIndex;
        // key 1 goes back and key 4 forward, by one line or, with pageBreaks, by one page.
        if (key == 1) {
            if (this.pageBreaks) {
                this.rewindLines();
            } else {
                --lineIndex;
            }
        } else if (key == 4) {
            if (this.pageBreaks) {
                lineIndex += lineCount;
            } else {
                ++lineIndex;
            }
        }

        // lineIndex never drops below 0, and a forward step is undone when layout is inactive
        // because the end is already on screen.
        if (lineIndex < 0) {
            lineIndex = 0;
        } else if (lineIndex > previous && !isActive()) {
            lineIndex = previous;
        }

        if (lineIndex != previous) {
            this.layoutLines();
            GameEngine.requestRepaint(true);
            lastTick = tick;
        }

    }

    private void scrollOnKey(int key) {
        int previousScrollY = scrollY;
        int previousPixelScroll = pixelScroll;
        int firstLineHeight = GameEngine.lineHeight(AppTHQTemplate.chooseStyle(-1, this.text, this.offset, this.headStyle, this.bodyStyle));
        // Each call moves 2 pixels, adjusting pixelScroll while the entry shift remains and
        // scrollY afterwards; backward needs hasMore, forward needs an active layout.
        if (pixelScroll > 0) {
            if (key == 1 && hasMore()) {
                pixelScroll += 2;
            } else if (key == 4 && isActive()) {
                pixelScroll -= 2;
            }
        } else if (key == 1 && hasMore()) {
            scrollY += 2;
        } else if (key == 4 && isActive()) {
            scrollY -= 2;
        }

        if (scrollY != previousScrollY) {
            if (scrollY < previousScrollY) {
                if (isActive()) {
                    if (firstLineHeight + scrollY < 0) {
                        ++lineIndex;
                        scrollY += firstLineHeight;
                    }
                } else {
                    scrollY = previousScrollY;
                }
            } else if (scrollY >= 0) {
                // Scrolling back to scrollY 0 or more pulls the previous line in above: scrollY -1
                // plus 2 with an 8-pixel previous line gives lineIndex - 1 and scrollY -7; at
                // lineIndex 0 scrollY is clamped to -1.
                if (lineIndex > 0) {
                    --lineIndex;
                    computeOffset();
                    scrollY += -GameEngine.lineHeight(AppTHQTemplate.chooseStyle(-1, this.text, this.offset, this.headStyle, this.bodyStyle));
                } else {
                    scrollY = -1;
                }
            }
        }

        if (scrollY != previousScrollY || pixelScroll != previousPixelScroll) {
            this.layoutLines();
            GameEngine.requestRepaint(true);
        }

    }

    /**
     * Runs once until releaseStatics, initializing LocalizedStrings and allocating a fresh width
     * cache.
     */
    public static void initStatics() {
        if (initialized) {
            return;
        }
        initialized = true;
        placeholder = "{i}";
        LocalizedStrings.initOnce();
        lineWidths = new short[128];
    }

    public static void releaseStatics() {
        placeholder = null;
        text = null;
        trimmedLength = 0;
        lineIndex = 0;
        lineCount = 0;
        offset = 0;
        lineWidths = null;
        lastTick = 0;
        scrollY = 0;
        pixelScroll = 0;
        scrollOffset = 0;
        charOffset = 0;
        cursor = 0;
        cursorLineStart = 0;
        pixelOffset = 0;
        active = false;
        wrapped = false;
        initialized = false;
    }

}
