/*
 * From the main menu, opens help screen 12 from the third item and about screen 17 with a later
 * SOFT_LEFT. Both put their text into ScrollingTextPanel. DOWN scrolls the help text, UP later
 * brings it back to offset 0, and the about text names the catalog and 1.0.0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogMainMenuTest {
    @Test
    public void menuMovesRunsItemsAndShowsScrollingHelpAndAbout() throws Exception {
        MidletHarness.start();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        // SOFT_LEFT on the sound prompt also leads to the main menu, like SOFT_RIGHT in
        // toMainMenu.
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        MidletHarness.waitScreen(0);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        assertEquals(2, AppTHQTemplate.getListSelection());
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(12);
        assertEquals(AppTHQTemplate.getHelpText(), ScrollingTextPanel.getText());
        MidletHarness.press(MidletHarness.DOWN);
        assertTrue(ScrollingTextPanel.scrollOffset > 0);
        MidletHarness.frames(12);
        MidletHarness.press(MidletHarness.UP);
        assertEquals(0, ScrollingTextPanel.scrollOffset);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        MidletHarness.waitScreen(17);
        String about = ScrollingTextPanel.getText();
        assertTrue(about, about.indexOf("Catalog") >= 0 && about.indexOf("1.0.0") >= 0);
    }
}
