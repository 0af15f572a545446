import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * The secondary demo's paging rules: where PagedTextRenderer breaks lines and pages, how many
 * lines a view holds, and where key scrolling stops. Fonts come from MicroEmulator's Java SE font
 * manager, so sizes are taken from GameEngine2 rather than fixed.
 */
public class SecondaryDemoRulesTest {
    private static int presses;

    @BeforeClass
    public static void setUp() {
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice() {
                private final FontManager fonts = new J2SEFontManager();

                public FontManager getFontManager() {
                    return fonts;
                }
            });
        }
        GameEngine2.initStatics();
        PagedTextRenderer.initStatics();
    }

    /** Mode 0 or 1, body style 0 and heading style 1, in an area 1000 wide and height high. */
    private static PagedTextRenderer renderer(int mode, boolean pages, int height, String text) {
        PagedTextRenderer r = new PagedTextRenderer(mode);
        r.pageBreaks = pages;
        r.open(AppTHQTemplate.pack(0, 0, 1000, height), 0, 1, 0);
        r.setText(text);
        return r;
    }

    /** One frame with the direction (1 up, 4 down) pressed since the last one. */
    private static void press(PagedTextRenderer r, int direction) {
        GameEngine2.pressTime = ++presses;
        GameEngine2.latchedMask = direction;
        r.update();
        GameEngine2.latchedMask = 0;
    }

    private static int width(String s) {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += f.charWidth(s.charAt(i));
        }
        return w;
    }

    @Test
    public void linesBreakAfterTheLastBlankThatFitsAndAtBars() {
        // "aaa bbb " fits, "c" does not: the line keeps its blank and stops there.
        assertEquals(8, GameEngine2.measureLine(0, width("aaa bbb ") + 1, "aaa bbb ccc", 0));
        // '|' ends the line and belongs to it; a tag takes no width.
        assertEquals(3, GameEngine2.measureLine(0, 1000, "ab|cd", 0));
        assertEquals(5, GameEngine2.measureLine(0, width("ab"), "{h}ab", 0));
        // A word wider than the line is cut where the width runs out.
        assertEquals(3, GameEngine2.measureLine(0, width("abc") + 1, "abcdef", 0));
        assertEquals(0, GameEngine2.measureLine(0, 1000, "ab", 2));
    }

    @Test
    public void aPageEndsAtAPageTagOnlyInPageMode() {
        String text = "{h}Title|1.0{p}|Alpha|Beta";
        PagedTextRenderer r = renderer(0, true, 1000, text);
        assertEquals(2, PagedTextRenderer.lineCount);
        assertTrue(PagedTextRenderer.isActive());
        r.advance();
        assertEquals(2, PagedTextRenderer.lineIndex);
        assertEquals(2, PagedTextRenderer.lineCount);
        assertFalse(PagedTextRenderer.isActive());
        assertTrue(PagedTextRenderer.hasMore());

        renderer(0, false, 1000, text);
        assertEquals(4, PagedTextRenderer.lineCount);
        assertFalse(PagedTextRenderer.isActive());
    }

    @Test
    public void aViewHoldsTheLinesThatFitAndMode1AlsoThePartOne() {
        String text = "L0|L1|L2|L3|L4|L5";
        int h = GameEngine2.lineHeight(0);
        renderer(0, false, 3 * h + h / 2, text);
        assertEquals(3, PagedTextRenderer.lineCount);
        assertTrue(PagedTextRenderer.isActive());
        renderer(1, false, 3 * h + h / 2, text);
        assertEquals(4, PagedTextRenderer.lineCount);

        // Text past 156 lines is never laid out, and the renderer then counts as at its end.
        StringBuffer many = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            many.append("x|");
        }
        renderer(0, false, 200 * h, many.toString());
        assertEquals(156, PagedTextRenderer.lineCount);
        assertFalse(PagedTextRenderer.isActive());
    }

    @Test
    public void upAndDownTurnWholePagesAndStopAtBothEnds() {
        PagedTextRenderer r = renderer(0, true, 1000, "A{p}|B{p}|C");
        press(r, 1);
        assertEquals(0, PagedTextRenderer.lineIndex);
        press(r, 4);
        assertEquals(1, PagedTextRenderer.lineIndex);
        press(r, 4);
        assertEquals(2, PagedTextRenderer.lineIndex);
        press(r, 4);
        assertEquals(2, PagedTextRenderer.lineIndex);
        press(r, 1);
        assertEquals(1, PagedTextRenderer.lineIndex);
        press(r, 1);
        assertEquals(0, PagedTextRenderer.lineIndex);
        assertFalse(PagedTextRenderer.hasMore());
    }

    @Test
    public void lineModeStepsOneLineWithinTheText() {
        PagedTextRenderer r = renderer(0, false, 2 * GameEngine2.lineHeight(0), "L0|L1|L2|L3");
        press(r, 4);
        press(r, 4);
        assertEquals(2, PagedTextRenderer.lineIndex);
        assertFalse(PagedTextRenderer.isActive());
        press(r, 4);
        assertEquals(2, PagedTextRenderer.lineIndex);
    }

    @Test
    public void pixelScrollingStopsAtRestAndOnceTheEndIsInView() {
        PagedTextRenderer r = renderer(1, false, 2 * GameEngine2.lineHeight(0), "L0|L1|L2|L3|L4");
        press(r, 1);
        assertFalse(PagedTextRenderer.hasMore());
        for (int i = 0; i < 200; i++) {
            press(r, 4);
        }
        assertTrue(PagedTextRenderer.hasMore());
        assertFalse(PagedTextRenderer.isActive());
        int last = PagedTextRenderer.lineIndex;
        press(r, 4);
        assertEquals(last, PagedTextRenderer.lineIndex);
        for (int i = 0; i < 200; i++) {
            press(r, 1);
        }
        assertEquals(0, PagedTextRenderer.lineIndex);
        assertFalse(PagedTextRenderer.hasMore());
    }
}
