/*
 * Answers no at the sound prompt, then turns sound on from the options list. It checks the item's
 * flags and that record gd restores the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogSoundOptionsTest {
    @Test
    public void soundPromptNoLeavesSoundOffAndTheOptionToggleIsSaved() throws Exception {
        MidletHarness.start();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        assertTrue(AppTHQTemplate.isOverlayVisible());
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        assertFalse(AppTHQTemplate.isChannel1Enabled());
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(4);
        // The options list shows the sound item as "Sound: Off".
        assertEquals("Sound", AppTHQTemplate.getListText(0));
        // The mask keeps the top four bits and the low twelve. The FIRE press takes the low bits
        // from 0 to 3, while the top four stay 2.
        assertEquals(0x20000000, AppTHQTemplate.getListItemFlags(0) & 0xF0000FFF);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(AppTHQTemplate.isChannel1Enabled());
        assertEquals(0x20000003, AppTHQTemplate.getListItemFlags(0) & 0xF0000FFF);
        // Saved in vdswgd: what the next start loads puts it back.
        MidletHarness.call("enableChannel", Boolean.FALSE);
        AppTHQTemplate.loadRecord("gd");
        assertTrue(AppTHQTemplate.isChannel1Enabled());
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
    }
}
