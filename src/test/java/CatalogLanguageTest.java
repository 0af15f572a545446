/*
 * Picks the second language on the first-start menu and checks that the German strings are loaded.
 * It then reruns initLanguage to show that the stored index 1 comes back with languageReady left
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CatalogLanguageTest {
    @Test
    public void languageMenuMovesPicksAndStoresTheChoiceForTheNextStart() throws Exception {
        MidletHarness.start();
        assertEquals(2, MidletHarness.screen());
        // DOWN, DOWN, UP leaves the selection on index 1, so each press moves exactly one item.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.UP);
        assertEquals(1, AppTHQTemplate.getListSelection());
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        assertEquals("de", AppTHQTemplate.getCurrentLanguage());
        assertEquals("Pausiert", AppTHQTemplate.getFallbackString(0));
        assertEquals("Ton an?", AppTHQTemplate.getFallbackString(1));
        assertEquals("Ja", AppTHQTemplate.getString(11));
        // The next start reads record store vdswla in initLanguage and skips the menu.
        MidletHarness.call("initLanguage");
        assertFalse(AppTHQTemplate.isLanguageReady());
        assertEquals(1, AppTHQTemplate.getLanguageIndex());
        assertEquals("de", AppTHQTemplate.getCurrentLanguage());
    }
}
