/*
 * Types star-digit-hash codes on the main menu and checks what each code toggles. Typing *878#
 * twice first sets the banner start time and buffer, then clears the buffer. *787# leaves a
 * message, and *368# opens and then closes a character page whose scroll the codes ending in 2 and
 * 8 move up and down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogKeyCodesTest {
    @Test
    public void keyCodesToggleTheBannerCheckTheLanguageAndPageTheCharacters() throws Exception {
        MidletHarness.toMainMenu();
        MidletHarness.type("*878#");
        assertTrue(((Integer) MidletHarness.field("bannerStartTime")).intValue() > 0);
        assertNotNull(MidletHarness.field("tempBuffer"));
        MidletHarness.type("*878#");
        assertEquals(null, MidletHarness.field("tempBuffer"));
        MidletHarness.type("*787#");
        assertNotNull(AppTHQTemplate.message);
        MidletHarness.type("*368#");
        assertNotNull(AppTHQTemplate.currentPageText);
        MidletHarness.type("*3682#");
        assertEquals(1, ((Integer) MidletHarness.field("charPageScroll")).intValue());
        MidletHarness.type("*3688#");
        assertEquals(0, ((Integer) MidletHarness.field("charPageScroll")).intValue());
        MidletHarness.type("*368#");
        assertEquals(null, AppTHQTemplate.currentPageText);
        // None of the codes leaves the MIDlet paused.
        assertFalse(AppTHQTemplate.isPaused());
    }
}
