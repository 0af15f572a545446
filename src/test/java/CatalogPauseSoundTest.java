import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class CatalogPauseSoundTest {
    private static int channelState() throws Exception {
        Field f = MediaChannel.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(AppTHQTemplate.players[0]);
    }

    @Test
    public void musicPlaysAndPauseOnHideStopsTheClockAndSoundUntilResume() throws Exception {
        MidletHarness.start();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        MidletHarness.waitScreen(0);
        // The main menu's music, sound 0 of /audio, started on its player.
        assertNotNull(AppTHQTemplate.players[0].media);
        assertEquals(0, AppTHQTemplate.players[0].media.id);
        assertTrue(AppTHQTemplate.players[0].isActive(true));
        int background = MidletHarness.pixel(AppTHQTemplate.canvas, 120, 120);

        Display display = Display.getDisplay(AppTHQTemplate.instance);
        display.setCurrent(new Form("elsewhere"));
        MidletHarness.frames(4);
        assertTrue(AppTHQTemplate.isPaused());
        assertEquals(4, channelState());
        // A level set while paused keeps the channel paused and is the level it resumes at.
        AppTHQTemplate.players[0].fadeTo(0, 37);
        AppTHQTemplate.players[0].fadeTo(0, 37);
        assertEquals(4, channelState());
        int time = AppTHQTemplate.currentTime();
        MidletHarness.frames(5);
        assertEquals(time, AppTHQTemplate.currentTime());
        display.setCurrent(AppTHQTemplate.canvas);
        MidletHarness.frames(4);
        // Back on screen, the pause screen stays up with its Resume key.
        assertTrue(AppTHQTemplate.isPaused());
        assertEquals(0xEBEBEB, MidletHarness.pixel(AppTHQTemplate.canvas, 120, 120));
        assertEquals("Resume", AppTHQTemplate.getFallbackString(5));
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        assertFalse(AppTHQTemplate.isPaused());
        assertTrue(AppTHQTemplate.currentTime() > time);
        assertTrue(AppTHQTemplate.players[0].isActive(true));
        assertEquals(37, AppTHQTemplate.players[0].targetLevel);
        MidletHarness.frames(3);
        assertEquals(background, MidletHarness.pixel(AppTHQTemplate.canvas, 120, 120));
        assertEquals(0, MidletHarness.screen());

        // The platform pausing the MIDlet does the same.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(AppTHQTemplate.isPaused());
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        assertFalse(AppTHQTemplate.isPaused());

        // Sound off stops the music and holds it; sound on plays it again. Leaving the menu ends it.
        MidletHarness.call("enableChannel", Boolean.FALSE);
        assertEquals(4, channelState());
        MidletHarness.call("enableChannel", Boolean.TRUE);
        MidletHarness.frames(3);
        assertTrue(channelState() == 1 || channelState() == 2);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(4);
        assertFalse(AppTHQTemplate.players[0].isActive(true));
    }
}
