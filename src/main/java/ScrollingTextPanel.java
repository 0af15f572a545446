/*
 * Lays out and scrolls marked-up text in a rectangle, by page or by line. setup sets the box size,
 * fonts and row spacing. setText stores the text and lays out the first page through computeLines.
 * updateText turns input into adjustScroll, and paint draws the lines computeLines picked. The
 * text, the cached per-line character counts and the scroll position are static, so all instances
 * share one text and one scroll state.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingTextPanel {
    private int fitMode;
    private int boxWidth;
    private int boxHeight;
    private int bodyFont;
    private int headingFont;
    private int rowSpacing;
    public long layoutRect;
    public boolean centered = false;
    public boolean scrolling = false;
    private static String text;
    private static int textLength;
    public static int scrollOffset;
    public static int visibleLines;
    private static int lineBegin;
    /**
     * Characters each laid-out line takes, indexed by line, and -1 means not yet measured. Lines
     * past index 127 are never laid out.
     */
    private static short[] lineWidths = new short[128];
    private static int lastTick;
    private static int scrollPosition;
    private static int scrollRemainder;
    private static int scrollIndex;
    private static int scrollAccumulator;
    private static boolean moreBelow;
    private static boolean wrapped;

    public ScrollingTextPanel(int fitMode) {
        this.fitMode = fitMode;
    }

    public static boolean isAnimating() {
        return false;
    }

    public static void initTick() {
        lastTick = AppTHQTemplate.currentTime();
    }

    public final void paint(Graphics g2d, int x, int y) {
        AppTHQTemplate.pushFrameRectAt(layoutRect, x, y);
        int anchor = centered ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        // The vertical offset is scrollPosition + scrollRemainder + 1, which is 0 right after
        // resetState. Drawing starts at character lineBegin with line scrollOffset.
        AppTHQTemplate.drawLineSegments(g2d, 0, scrollPosition + scrollRemainder + 1, text, lineBegin, lineWidths, -1, scrollOffset, visibleLines, headingFont, bodyFont, anchor, wrapped);
        AppTHQTemplate.popFrame();
    }

    public final void scrollStep() {
        if (!ScrollingTextPanel.canScroll()) {
            for (int index = ScrollingTextPanel.scrollIndex; index < scrollOffset + visibleLines - 1; ++index) {
                scrollAccumulator += lineWidths[index];
            }
            ScrollingTextPanel.scrollIndex = scrollOffset + visibleLines - 1;
        } else {
            // A pending remainder is cleared instead of turning the page. Otherwise the first line
            // moves by a full page, for example from 0 to 4 when 4 lines are shown.
            if (scrollRemainder > 0) {
                scrollRemainder = 0;
            } else {
                scrollOffset += visibleLines;
            }
            computeLines();
        }
        lastTick = AppTHQTemplate.currentTime();
        AppTHQTemplate.requestRedraw(true);
    }

    private static boolean canScroll() {
        return true;
    }

    public static boolean hasMoreBelow() {
        return moreBelow;
    }

    public static boolean canScrollUp() {
        // Returns false only at the very top, where no lines are skipped and scrollPosition is at
        // least -1, its value after resetState.
        if (scrollOffset <= 0 && scrollPosition >= -1) {
            return false;
        }
        return true;
    }

    public final int getLineOffset() {
        // Returns -128 whenever hasMoreBelow() is false, that is, when the last layout reached the end
        // of the text or the 128-line cap.
        if (!ScrollingTextPanel.hasMoreBelow() && ScrollingTextPanel.canScroll() || ScrollingTextPanel.isAnimating()) {
            return -128;
        }
        return rowSpacing;
    }

    /**
     * The box size comes from layoutRect, the width through getMiddle16 and the height through
     * getLow16. Cached counts are dropped because a new width or font can break lines differently.
     */
    public final void setup(long layoutRect, int bodyFont, int headingFont, int rowSpacing) {
        this.layoutRect = layoutRect;
        boxWidth = AppTHQTemplate.getMiddle16(layoutRect);
        boxHeight = AppTHQTemplate.getLow16(layoutRect);
        this.bodyFont = bodyFont;
        this.headingFont = headingFont;
        scrollOffset = 0;
        lineBegin = 0;
        moreBelow = true;
        this.rowSpacing = rowSpacing;
        ScrollingTextPanel.resetLineWidths();
    }

    public final void setText(String value) {
        text = value;
        textLength = value.length();
        // For example, "Hi | |" has length 6; the scan drops its last four characters and
        // textLength becomes 2.
        int index = value.length() - 1;
        // trailing '|' and ' ' characters are not counted
        while (index >= 0) {
            char ch;
            if ((ch = value.charAt(index)) != '|' && ch != ' ') break;
            --textLength;
            --index;
        }
        wrapped = AppTHQTemplate.hasSoftHyphen(value);
        ScrollingTextPanel.resetLineWidths();
        ScrollingTextPanel.resetState();
        computeLines();
    }

    public static String getText() {
        return text;
    }

    public static void clearText() {
        text = null;
        textLength = 0;
    }

    public final void updateText() {
        layoutLines();
    }

    /**
     * Lays out the page starting at line scrollOffset. lineBegin is first rebuilt from the cached
     * counts. Then lines are measured on first use and added while their font heights fit in
     * boxHeight.
     */
    private void computeLines() {
        boolean flag;
        int height = scrollPosition + 1;
        visibleLines = 0;
        ScrollingTextPanel.sumLineWidths();
        int position = lineBegin;
        int style = -1;
        while (position < textLength && height < boxHeight) {
            if (scrollOffset + visibleLines >= 128) break;
            style = AppTHQTemplate.chooseStyle(style, text, position, headingFont, bodyFont);
            if (lineWidths[scrollOffset + visibleLines] < 0) {
                lineWidths[scrollOffset + visibleLines] = (short) AppTHQTemplate.measureLineBreak(style, boxWidth, text, position);
            }
            // With font height 12 and boxHeight 36, the height goes 12, 24, 36. The third line
            // fits only when fitMode is not 1, so a page holds 3 lines, or 2 with fitMode 1.
            height = height + AppTHQTemplate.getFontHeight(style) + 0;
            // With fitMode 1 a line must end strictly above boxHeight; other values let it end
            // exactly on it. A line that does not fit is not consumed, and the grown height ends
            // the loop.
            if (fitMode == 1 ? height < boxHeight : height <= boxHeight) {
                position += lineWidths[scrollOffset + visibleLines];
                ++visibleLines;
            }
            // a 'p' inside the last line ends the page when scrolling page-wise
            int lineStartPos = position - lineWidths[scrollOffset + visibleLines - 1];
            int breakPos;
            if ((breakPos = AppTHQTemplate.indexOfTag(text, 'p', lineStartPos, position)) >= lineStartPos && breakPos < position && scrolling) break;
        }
        // True means text remains beyond this page; hasMoreBelow() reports this value.
        if (position < textLength && scrollOffset + visibleLines < 128) {
            flag = true;
        } else {
            flag = false;
        }
        ScrollingTextPanel.setMoreBelow(flag);
    }

    /**
     * With counts 20, 15, 30 and scrollOffset 2, lineBegin becomes 35.
     */
    private static void sumLineWidths() {
        lineBegin = 0;
        for (int index = 0; index < scrollOffset; ++index) {
            lineBegin += lineWidths[index];
        }
    }

    private void layoutLines() {
        int time;
        // A negative result skips input for this call. Otherwise the result is passed on and
        // becomes lastTick if the page moves.
        if ((time = AppTHQTemplate.getScrollDelta(lastTick, 800)) < 0) {
            return;
        }
        adjustScroll(AppTHQTemplate.getPressedDirections(), time);
    }

    /**
     * Steps scrollOffset back by about one box height, using the counts computeLines stored for
     * earlier lines. With font height 12 and boxHeight 36, the height goes 12, 24, 36, so three
     * lines are stepped back before 48 ends the loop.
     */
    private void backtrackLines() {
        int lineCount = 0;
        int position = lineBegin;
        int height = 0 + AppTHQTemplate.getFontHeight(AppTHQTemplate.chooseStyle(-1, text, position, headingFont, bodyFont)) + 0;
        int breaks = 0;
        while (height <= boxHeight && scrollOffset > 0) {
            int previous = position - lineWidths[scrollOffset - 1];
            int breakPos = AppTHQTemplate.indexOfTag(text, 'p', previous, position);
            // stop before crossing a second 'p' break
            if (breakPos >= previous && breakPos < position) {
                if (breaks != 0) return;
                breaks = 1;
            }
            --scrollOffset;
            position = previous;
            height = height + AppTHQTemplate.getFontHeight(AppTHQTemplate.chooseStyle(-1, text, position, headingFont, bodyFont)) + 0;
        }
    }

    private static void setMoreBelow(boolean value) {
        // A redraw is requested only when the flag actually flips.
        if (value != moreBelow) {
            moreBelow = value;
            AppTHQTemplate.requestRedraw(true);
        }
    }

    private static void resetLineWidths() {
        // -1 makes computeLines measure the line again.
        for (int index = 0; index < 128; ++index) {
            lineWidths[index] = -1;
        }
    }

    private static void resetState() {
        scrollOffset = 0;
        lineBegin = 0;
        moreBelow = true;
        scrollPosition = -1;
        scrollRemainder = 0;
        scrollIndex = 0;
        scrollAccumulator = 0;
        lastTick = AppTHQTemplate.currentTime();
    }

    /**
     * Action 1 moves back and action 4 moves forward, by a page when scrolling is set and by one
     * line otherwise. Example: offset 3 with 4 visible lines, paging forward, gives 7. If the last
     * layout found no more text, the offset returns to 3 and nothing is redone.
     */
    private void adjustScroll(int action, int time) {
        int previous = scrollOffset;
        if (action == 1) {
            if (scrolling) {
                backtrackLines();
            } else {
                --scrollOffset;
            }
        } else if (action == 4) {
            if (scrolling) {
                scrollOffset += visibleLines;
            } else {
                ++scrollOffset;
            }
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > previous && !ScrollingTextPanel.hasMoreBelow()) {
            scrollOffset = previous;
        }
        // Layout, redraw and lastTick change only when the offset really moved.
        if (scrollOffset != previous) {
            computeLines();
            AppTHQTemplate.requestRedraw(true);
            lastTick = time;
        }
    }
}
