/*
 * Opens help screen 12 and turns the emulated device to 320 by 240 and back. Layout and
 * ScreenLayoutConfig switch between the landscape and portrait values, while the help text and the
 * current screen stay as they were.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CatalogScreenSizeTest {
    @Test
    public void sizeChangeLaysTheScreensOutForLandscapeAndBack() throws Exception {
        MidletHarness.toMainMenu();
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(12);
        MidletHarness.resize(320, 240);
        assertEquals(320, Layout.width);
        assertEquals(240, Layout.height);
        // The landscape set: the soft-key bar sits at y 214 and the panel text is 230 wide.
        assertEquals(214, ScreenLayoutConfig.softKeysY);
        assertEquals(230, ScreenLayoutConfig.rect64MidLo);
        assertEquals(ScreenLayoutConfig.rect65, ((ScrollingTextPanel[]) MidletHarness.field("frames"))[2].layoutRect);
        // Thread slot 4 stays set across the resize, unlike after the exit in CatalogExitTest.
        assertNotNull(((Thread[]) MidletHarness.field("threads"))[4]);
        MidletHarness.resize(240, 320);
        assertEquals(294, ScreenLayoutConfig.softKeysY);
        assertEquals(AppTHQTemplate.getHelpText(), ScrollingTextPanel.getText());
        assertEquals(12, MidletHarness.screen());
    }
}
