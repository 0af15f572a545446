/*
 * Starts the MIDlet through MidletHarness and checks the state after both splash stages. The
 * canvas is current, loadProgress has reached 7, introDone is set, and screen 2 lists five entries
 * with Deutsch at index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogBootTest {
    @Test
    public void firstStartBootsThroughBothSplashStagesToTheLanguageMenu() throws Exception {
        MidletHarness.start();
        assertSame(AppTHQTemplate.canvas, MidletHarness.current());
        assertEquals(7, ((Integer) MidletHarness.field("loadProgress")).intValue());
        assertTrue(((Boolean) MidletHarness.field("introDone")).booleanValue());
        assertEquals(2, MidletHarness.screen());
        assertEquals(5, AppTHQTemplate.getListSize());
        assertEquals("Deutsch", AppTHQTemplate.getListText(1));
    }
}
