/*
 * Boots the MIDlet once for the class and calls its private statics through MidletHarness.call,
 * which holds AppTHQTemplate.lock during each call. It checks the screenHistory back links, action
 * lookup, scripts, line breaking, field splitting, negated conditions and the stored language
 * index. The screen tests begin with exitToRoot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the catalog's screens rest on, checked on the running MIDlet's own tables. */
public class CatalogRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        MidletHarness.start();
    }

    private static int[] history() throws Exception {
        return (int[]) MidletHarness.field("screenHistory");
    }

    @Test
    public void historyLinksBackAndUnwindsLoops() throws Exception {
        // screenHistory maps each screen to the one it was shown from. The trace 4, 12, 17 gives
        // history[12] = 4 and history[17] = 12.
        MidletHarness.call("exitToRoot");
        MidletHarness.call("showScreen", 4, Boolean.FALSE);
        MidletHarness.call("showScreen", 12, Boolean.FALSE);
        MidletHarness.call("showScreen", 17, Boolean.FALSE);
        assertEquals(4, history()[12]);
        assertEquals(12, history()[17]);
        // Going forward to a screen already on the chain unwinds the links in between.
        MidletHarness.call("showScreen", 12, Boolean.FALSE);
        assertEquals(0, history()[17]);
        assertEquals(4, history()[12]);
        // navigate(-4) from 12 returns true, lands on 4 and clears the link of 12. navigate(-1)
        // then steps to 0 and clears the link of 4.
        assertEquals(Boolean.TRUE, MidletHarness.call("navigate", -4));
        assertEquals(4, MidletHarness.screen());
        assertEquals(0, history()[12]);
        MidletHarness.call("navigate", -1);
        assertEquals(0, MidletHarness.screen());
        assertEquals(0, history()[4]);
        assertEquals(Boolean.FALSE, MidletHarness.call("navigate", 0));
    }

    @Test
    public void actionsAreLookedUpPerScreenAndScriptsTakeTheFirstRowThatHolds() throws Exception {
        MidletHarness.call("exitToRoot");
        // The high 16 bits of action 8's entry hold 5, and action 43 yields 0 on this screen.
        int exit = ((Integer) MidletHarness.call("lookupAction", 8)).intValue();
        assertEquals(5, exit >> 16);
        assertEquals(0, ((Integer) MidletHarness.call("lookupAction", 43)).intValue());
        // Script 40 depends on languageReady: when it is set, the script shows screen 2, and when
        // it is clear, screen 3.
        setLanguageReady(true);
        MidletHarness.call("runScript", 40);
        assertEquals(2, MidletHarness.screen());
        setLanguageReady(false);
        MidletHarness.call("runScript", 40);
        assertEquals(3, MidletHarness.screen());
        MidletHarness.call("exitToRoot");
    }

    /**
     * languageReady is private and static, so it is written by reflection with a null target.
     */
    private static void setLanguageReady(boolean ready) throws Exception {
        java.lang.reflect.Field f = AppTHQTemplate.class.getDeclaredField("languageReady");
        f.setAccessible(true);
        f.set(null, Boolean.valueOf(ready));
    }

    @Test
    public void linesBreakAfterTheirBlanksAndEveryFieldIsFound() throws Exception {
        // Whatever the width, "aaa  bbb" breaks inside "aaa", after both blanks or not at all:
        // the next line keeps the whole word.
        for (int width = 1; width < 200; width++) {
            int length = AppTHQTemplate.measureLineBreak(0, width, "aaa  bbb", 0);
            assertTrue("width " + width + " gives " + length, length != 6 && length != 7);
        }
        // Fields count from zero, and a string with no separator is its own field 0.
        assertEquals("c", AppTHQTemplate.getNthField("a,b,c", 2, ','));
        assertEquals("x", AppTHQTemplate.getNthField("x", 0, ','));
    }

    @Test
    public void conditionsNegateWithBitSeven() throws Exception {
        // Condition 2 follows the channel flag, and bit 7 (0x80) inverts the result. So 0x82 is
        // false while sound is on, and 0x80|14 being false with sound off means condition 14
        // holds.
        MidletHarness.call("enableChannel", Boolean.TRUE);
        assertEquals(Boolean.TRUE, MidletHarness.call("checkCondition", 2));
        assertEquals(Boolean.FALSE, MidletHarness.call("checkCondition", 0x82));
        MidletHarness.call("enableChannel", Boolean.FALSE);
        assertEquals(Boolean.FALSE, MidletHarness.call("checkCondition", 2));
        assertEquals(Boolean.FALSE, MidletHarness.call("checkCondition", 0x80 | 14));
        assertEquals(Boolean.TRUE, MidletHarness.call("checkCondition", 0));
    }

    @Test
    public void languageRecordKeepsUnsetAsMinusOneAndFallsBackToTheFirstLanguage() throws Exception {
        // A one-byte record is enough: writeLanguageIndex reports 1 byte written. Reading it back
        // over index 3 restores the cleared value, -1.
        byte[] record = new byte[1];
        AppTHQTemplate.clearLanguageIndex();
        assertEquals(1, AppTHQTemplate.writeLanguageIndex(record, 0));
        AppTHQTemplate.setLanguageIndex(3);
        AppTHQTemplate.readLanguageIndex(record, 0);
        assertEquals(-1, AppTHQTemplate.getLanguageIndex());
        // setLanguageIndex wraps one step each way.
        AppTHQTemplate.setLanguageIndex(5);
        assertEquals("en", AppTHQTemplate.getCurrentLanguage());
        AppTHQTemplate.setLanguageIndex(-1);
        assertEquals("it", AppTHQTemplate.getCurrentLanguage());
        // A stored unset choice shows the language menu again, on the first language.
        AppTHQTemplate.clearLanguageIndex();
        AppTHQTemplate.saveRecord("la");
        AppTHQTemplate.initLanguage();
        assertTrue(AppTHQTemplate.isLanguageReady());
        assertEquals("en", AppTHQTemplate.getCurrentLanguage());
    }
}
