/*
 * Checks which URLs the MIDlet hands to the platform by looking for the host's printed "following
 * URL" lines, which MidletHarness captures. It covers the first demo's page opened from its
 * description, Open on row 1, nothing for row 2, and More games from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogLinksTest {
    /**
     * Polls for up to three seconds. The match runs over all output since start, so an identical
     * earlier request would satisfy it too.
     */
    private static void expectRequest(String url) throws Exception {
        final String line = "following URL: " + url;
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.output().indexOf(line) >= 0;
            }
        }, 3000);
    }

    @Test
    public void rowLinksAndTheDemoPageAndMoreGamesOpenTheirJadUrls() throws Exception {
        MidletHarness.toMainMenu();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(9);
        // Row 0: the demo's page, from its description.
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        MidletHarness.waitScreen(21);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        expectRequest("http://localhost/live/demo1");
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(9);
        // Row 1, column 1: Open on its options.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.frames(13);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.frames(13);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(20);
        assertEquals(2, AppTHQTemplate.getListSize());
        MidletHarness.press(MidletHarness.FIRE);
        expectRequest("http://localhost/catalog/link2/en");
        assertEquals(20, MidletHarness.screen());
        // Row 2 has no URL in the JAD: opening it asks the platform for nothing.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(9);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.frames(13);
        // The number of pieces after splitting on the marker grows with each printed request. An
        // unchanged count after Open therefore means no request was made.
        int before = MidletHarness.output().split("following URL").length;
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(20);
        MidletHarness.press(MidletHarness.FIRE);
        // Five frames give any request time to be printed before the count is compared.
        MidletHarness.frames(5);
        assertEquals(before, MidletHarness.output().split("following URL").length);
        assertEquals(20, MidletHarness.screen());
        // More games, on the main menu.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        assertEquals(6, AppTHQTemplate.getListSize());
        assertEquals("More games", AppTHQTemplate.getListText(4));
        // Two UP presses are expected to reach More games at index 4 of the six-item list. The
        // screen must stay 0 after the request.
        MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.FIRE);
        expectRequest("http://localhost/games/en");
        assertTrue(MidletHarness.screen() == 0);
    }
}
