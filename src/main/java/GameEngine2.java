import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The secondary demo's state and the services its canvas, text renderer and sound channel call.
 * SecondaryLauncher fills the state and runs the frame loop. Key and show/hide events only record
 * what happened; the loop thread acts on it, so no lock is needed.
 */
public final class GameEngine2 {
    /** Sound bytes, indexed by PlaybackItem.dataIndex. */
    public static Object[] soundData;
    /** Milliseconds per pixel of mode-1 auto-scroll; a divisor, so never 0. */
    public static int scrollInterval = 40;

    static Engine2Canvas screen;
    static PagedTextRenderer text;
    static SoundPlayer channel;
    static Stopwatch2 clock;
    /** Position of the catalog's language in GameConfig.languageCodes. */
    static int language;
    static volatile boolean running;
    static boolean paused;
    /** Set by hideNotify; the loop pauses on its next frame. */
    static volatile boolean hidden;
    static volatile boolean repaint;
    /** Soft key (-6 Select or Resume, -7 Exit) waiting for the loop; fire counts as -6. */
    static volatile int softKey;
    /** Directions held (1 up, 2 right, 4 down, 8 left) and those pressed since the last frame. */
    private static volatile int keyMask;
    static volatile int latchedMask;
    static volatile int pressTime;
    private static Graphics graphics;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;

    /** Style 0 is the body text and the soft keys, style 1 the headings. */
    private static Font font(int style) {
        return Font.getFont(Font.FACE_PROPORTIONAL, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /** The entry for the current language of a comma-separated GameConfig list. */
    static String label(String list) {
        return AppTHQTemplate.getNthField(list, language, ',');
    }

    /** The demo clock: it stops while the demo is paused. */
    public static int currentTime() {
        clock.accumulate();
        return clock.elapsed;
    }

    public static int getTime() {
        return currentTime();
    }

    /** The audio device is back, so the lane's sound starts again if it was playing. */
    public static void onDeviceAvailable(int type) {
        if (channel != null && channel.media != null && channel.media.type == type) {
            channel.restartIfPlaying();
        }
    }

    public static void flushScreen() {
        repaint = true;
    }

    public static void markHidden() {
        hidden = true;
    }

    public static void onKeyPressed(int key) {
        if (!running) {
            return;
        }
        if (key == -6 || key == -7) {
            softKey = key;
            return;
        }
        int action = screen.getGameAction(key);
        if (action == Canvas.FIRE) {
            softKey = -6;
            return;
        }
        int bit = direction(action);
        pressTime = currentTime();
        keyMask |= bit;
        latchedMask |= bit;
    }

    public static void onKeyReleased(int key) {
        if (running && key != -6 && key != -7) {
            keyMask &= ~direction(screen.getGameAction(key));
        }
    }

    private static int direction(int action) {
        switch (action) {
            case Canvas.UP:    return 1;
            case Canvas.RIGHT: return 2;
            case Canvas.DOWN:  return 4;
            case Canvas.LEFT:  return 8;
            default:           return 0;
        }
    }

    /** Held directions, plus any pressed and released again since the last frame. */
    public static int getKeyDirection() {
        return keyMask | latchedMask;
    }

    /**
     * A press not yet handled returns its time; a held direction repeats every interval ms and
     * returns now. Otherwise -1.
     */
    public static int pollRepeat(int lastTick, int interval) {
        int now = currentTime();
        if (pressTime > lastTick) {
            return pressTime;
        }
        if (keyMask != 0 && now - lastTick >= interval) {
            return now;
        }
        return -1;
    }

    public static void requestRepaint(boolean full) {
        repaint = true;
    }

    /** The arrows and soft keys change with the text's state; they are drawn with every frame. */
    public static void textStateChanged() {
        repaint = true;
    }

    public static boolean showsRevealedLines() {
        return true;
    }

    /**
     * Black screen, the text with an up arrow while text lies above and a down arrow while more
     * follows, and the Select and Exit labels. Paused, it shows Paused and the Resume label.
     */
    public static void paintAll(Graphics g, int w, int h) {
        graphics = g;
        Font small = font(0);
        int bar = small.getHeight() + 4;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(small);
        g.setColor(0xFFFFFF);
        if (paused) {
            g.drawString(label(GameConfig.pausedLabels), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString(label(GameConfig.resumeLabels), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        text.render(g);
        g.setColor(0xFFFFFF);
        g.setFont(small);
        g.drawString(label(GameConfig.selectLabels), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(label(GameConfig.exitLabels), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        int x = w / 2;
        int y = h - bar / 2;
        if (PagedTextRenderer.hasMore()) {
            g.fillTriangle(x - 12, y + 3, x - 4, y + 3, x - 8, y - 4);
        }
        if (PagedTextRenderer.isActive()) {
            g.fillTriangle(x + 4, y - 3, x + 12, y - 3, x + 8, y + 4);
        }
    }

    /** Moves the origin to the packed x|y|w|h rectangle, plus x and y, and clips to it. */
    public static void beginTextArea(long rect, int x, int y) {
        areaX = ((int) (rect >> 48) & 0xFFFF) + x;
        areaY = ((int) (rect >> 32) & 0xFFFF) + y;
        areaWidth = AppTHQTemplate.getMiddle16(rect);
        graphics.translate(areaX, areaY);
        graphics.setClip(0, 0, areaWidth, AppTHQTemplate.getLow16(rect));
    }

    public static void endTextArea() {
        graphics.translate(-areaX, -areaY);
        graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
    }

    public static int lineHeight(int style) {
        return font(style).getHeight();
    }

    /**
     * Characters from pos that fit in width: a line ends after the last blank that fits, or at a
     * '|', which it includes. Tags in braces take no width, and soft hyphens and zero-width spaces
     * are break points without width. At least one character is taken while any remain.
     */
    public static int measureLine(int style, int width, String text, int pos) {
        Font f = font(style);
        int length = text.length();
        int x = 0;
        int blank = -1;
        int i = pos;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '|') {
                return i + 1 - pos;
            }
            if (c == '{') {
                int close = text.indexOf('}', i);
                i = close < 0 ? length : close + 1;
                continue;
            }
            if (c == ' ' || c == '\u00ad' || c == '\u200b') {
                blank = i;
            }
            if (c != '\u00ad' && c != '\u200b') {
                x += f.charWidth(c);
            }
            if (x > width && c != ' ') {
                if (blank >= pos) {
                    return blank + 1 - pos;
                }
                return i > pos ? i - pos : 1;
            }
            i++;
        }
        return i - pos;
    }

    /**
     * Draws lines lines from firstLine, whose characters start at start; charLimit >= 0 draws
     * only that many characters of each line. Tags, '|' and trailing blanks are not drawn, and
     * with softHyphens a soft hyphen ending a line shows as '-'. Anchor 17 centres in the area.
     */
    public static void drawTextLines(Graphics g, int x, int y, String text, int start, short[] widths, int charLimit,
            int firstLine, int lines, int headStyle, int bodyStyle, int anchor, boolean softHyphens) {
        int pos = start;
        int style = -1;
        for (int i = 0; i < lines; i++) {
            int count = widths[firstLine + i];
            style = AppTHQTemplate.chooseStyle(style, text, pos, headStyle, bodyStyle);
            int end = pos + (charLimit >= 0 ? Math.min(charLimit, count) : count);
            StringBuffer line = new StringBuffer();
            for (int k = pos; k < end; k++) {
                char c = text.charAt(k);
                if (c == '{') {
                    int close = text.indexOf('}', k);
                    k = close < 0 ? end : close;
                } else if (c == '\u00ad' || c == '\u200b') {
                    if (softHyphens && k == pos + count - 1 && c == '\u00ad') {
                        line.append('-');
                    }
                } else if (c != '|') {
                    line.append(c);
                }
            }
            String s = line.toString().trim();
            g.setFont(font(style));
            g.setColor(style == headStyle ? 0xFFCC00 : 0xFFFFFF);
            g.drawString(s, (anchor & Graphics.HCENTER) != 0 ? x + areaWidth / 2 : x, y, anchor);
            y += lineHeight(style);
            pos += count;
        }
    }

    public static void initStatics() {
        clock = new Stopwatch2(null);
        soundData = new Object[1];
        paused = false;
        hidden = false;
        repaint = true;
        softKey = 0;
        keyMask = 0;
        latchedMask = 0;
        pressTime = 0;
    }

    /** Stops and closes the sound, then drops the demo's objects. */
    public static void releaseStatics() {
        if (channel != null) {
            channel.stop(true);
        }
        running = false;
        channel = null;
        text = null;
        screen = null;
        clock = null;
        graphics = null;
        soundData = null;
    }
}
