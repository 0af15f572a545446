/*
 * Walks from the first start to the exit prompt on screen 5 and confirms it there. It then checks
 * that the host has put its launcher in the MIDlet's place, that thread slot 4 is cleared, and
 * that record gd brings back the sound setting held at exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class CatalogExitTest {
    @Test
    public void exitAsksThenEndsTheMidletAndSavesTheSettings() throws Exception {
        MidletHarness.start();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        // SOFT_RIGHT on screen 3 answers the sound prompt with no, which leads to the main menu,
        // screen 0, as in toMainMenu.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(5);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(5);
        // Sound is switched on just before the exit, so the saved record should hold it on.
        MidletHarness.call("enableChannel", Boolean.TRUE);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        // The host has ended the MIDlet and shows its own launcher in its place.
        MidletHarness.waitFor(() -> MIDletBridge.getMIDletAccess().midlet instanceof Launcher, 5000);
        assertNull(((Thread[]) MidletHarness.field("threads"))[4]);
        // Clearing the flag in memory first means the true read after loadRecord can only come
        // from what the exit wrote to gd.
        MidletHarness.call("enableChannel", Boolean.FALSE);
        AppTHQTemplate.loadRecord("gd");
        assertTrue(AppTHQTemplate.isChannel1Enabled());
        assertEquals(5, MidletHarness.screen());
    }
}
