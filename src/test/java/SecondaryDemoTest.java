/*
 * Runs the secondary demo through one MidletHarness session, with tests in name order, each
 * continuing from the state the previous one left: launch, page turning, sound, pausing and exit.
 * The catalog's GameView and the demo's Engine2Canvas are kept in static fields between tests.
 * Text on screen is checked by pixels, not strings: shows draws the expected string alone, white
 * or yellow on black, into an image. It then polls the demo's offscreen buffer until the same
 * rectangle matches. arrows samples two pixels between the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The secondary demo's jobs in one MIDlet, in German so that GameConfig's texts must follow the
 * catalog's language. Texts on the demo's screen are compared with the same text drawn alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondaryDemoTest {
    private static final int TL = Graphics.LEFT | Graphics.TOP;
    /**
     * Raw key codes, passed as they are to MidletHarness.press.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static GameView catalog;
    private static Engine2Canvas demo;

    private static void press(int key) throws Exception {
        MidletHarness.press(key);
    }

    /** FIRE on Open of the item options (screen 20). */
    private static void launch() throws Exception {
        press(FIRE);
        // The demo is ready once the canvas is current and its engine runs; the canvas is then
        // kept for the pixel checks.
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof Engine2Canvas && GameEngine2.running, 10000);
        demo = (Engine2Canvas) MidletHarness.current();
    }

    /** Waits until the screen shows s (style 1: yellow bold heading) drawn at x, y, anchor. */
    private static void shows(String s, int style, int x, int y, int anchor) throws Exception {
        // Proportional medium font, bold for style 1.
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, style == 1 ? Font.STYLE_BOLD : 0, Font.SIZE_MEDIUM);
        int w = f.stringWidth(s), h = f.getHeight();
        // Turns the anchor into a left edge: with RIGHT, x is the right edge, so a string 50 wide
        // anchored at 238 starts at 188. HCENTER subtracts half the width.
        int left = x - ((anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w / 2 : 0);
        // BOTTOM subtracts the full height and BASELINE the baseline offset, so the compared
        // rectangle is the string's own box.
        int top = y - ((anchor & Graphics.BOTTOM) != 0 ? h : (anchor & Graphics.BASELINE) != 0 ? f.getBaselinePosition() : 0);
        // The reference is black with the string in 0xFFCC00 for a heading or white for body text.
        Image ref = Image.createImage(demo.getWidth(), demo.getHeight());
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, demo.getWidth(), demo.getHeight());
        g.setFont(f);
        g.setColor(style == 1 ? 0xFFCC00 : 0xFFFFFF);
        g.drawString(s, left, top, TL);
        int[] a = new int[w * h], b = new int[w * h];
        ref.getRGB(a, 0, w, left, top, w, h);
        // GameCanvas keeps its drawing in a private offscreenBuffer, and reading that buffer gives
        // what the demo last drew.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        // The buffer is polled because the demo redraws on its own thread; the rectangle must
        // match pixel for pixel within five seconds.
        MidletHarness.waitFor(() -> {
            ((Image) buffer.get(demo)).getRGB(b, 0, w, left, top, w, h);
            for (int i = 0; i < a.length; i++) {
                // Only the low 24 colour bits are compared, so alpha is ignored.
                if (((a[i] ^ b[i]) & 0xFFFFFF) != 0) {
                    return false;
                }
            }
            return true;
        }, 5000);
    }

    private static void softKeys(String select, String exit) throws Exception {
        // The soft key labels sit 2 pixels in from the bottom corners.
        shows(select, 0, 2, demo.getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        shows(exit, 0, demo.getWidth() - 2, demo.getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** Waits for the arrows between the soft keys: 1 up (text above), 4 down (more follows). */
    private static void arrows(int expected) throws Exception {
        // The arrows are centred, half a body line plus 2 above the bottom edge.
        int x = demo.getWidth() / 2, y = demo.getHeight() - (GameEngine2.lineHeight(0) + 4) / 2;
        // A pixel 8 left and 1 below stands for the up arrow (1), and one 8 right and 1 above for
        // the down arrow (4). Any non-zero colour counts, so 5 means both arrows.
        MidletHarness.waitFor(() -> expected == ((MidletHarness.pixel(demo, x - 8, y + 1) != 0 ? 1 : 0)
                | (MidletHarness.pixel(demo, x + 8, y - 1) != 0 ? 4 : 0)), 5000);
    }

    @Test
    public void job1TheSecondDemoReplacesTheCatalogWithItsPagedText() throws Exception {
        MidletHarness.start();
        press(DOWN);
        press(FIRE);
        MidletHarness.waitScreen(3);
        press(SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        // The catalog view is kept for identity checks on return.
        catalog = (GameView) MidletHarness.current();
        press(FIRE);
        MidletHarness.waitScreen(9);
        // Unlike the primary run, RIGHT is pressed on screen 9 and 13 frames pass before FIRE.
        press(RIGHT);
        MidletHarness.frames(13);
        press(FIRE);
        MidletHarness.waitScreen(20);
        launch();
        String text = PagedTextRenderer.getText();
        // Title heading, version and page tag lead the text, and the German message ends it,
        // showing that GameConfig followed the catalog's language.
        assertTrue(text.startsWith("{h}" + GameConfig.title + "|" + GameConfig.version + "{p}|"));
        assertTrue(text.endsWith("|In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln."));
        shows(GameConfig.title, 1, 4, 4, TL);
        // The version is drawn one heading line below the title.
        shows(GameConfig.version, 0, 4, 4 + GameEngine2.lineHeight(1), TL);
    }

    @Test
    public void job2ArrowsAndSelectTurnThePagesUnderGermanSoftKeys() throws Exception {
        softKeys("W\u00e4hlen", "Been.");
        // First page: German soft keys, with only the down arrow shown.
        arrows(4);
        String msg = AppTHQTemplate.getNthField(GameConfig.unplayableMessage, 1, ',');
        // The first line of the message as broken across the canvas width less a 4 pixel margin
        // each side. It is trimmed because a broken line keeps its trailing blank.
        String line = msg.substring(0, GameEngine2.measureLine(0, demo.getWidth() - 8, msg, 0)).trim();
        // DOWN goes to the message page, UP back to the title, and SOFT_LEFT forward again. Each
        // page then shows the arrow toward the other.
        for (int key : new int[] {DOWN, UP, SOFT_LEFT}) {
            press(key);
            String top = key == UP ? GameConfig.title : line;
            shows(top, key == UP ? 1 : 0, 4, 4, TL);
            arrows(key == UP ? 4 : 1);
        }
    }

    @Test
    public void job3SoundPlaysThroughSoundPlayerOnlyWithSoundOn() throws Exception {
        // With sound off, the channel holds no media and is not active.
        assertNull(GameEngine2.channel.media);
        assertFalse(GameEngine2.channel.isActive(false));
        // The test exits to the catalog, turns the channel on through the harness, and launches
        // again.
        press(SOFT_RIGHT);
        MidletHarness.waitFor(() -> MidletHarness.current() == catalog && MidletHarness.screen() == 20, 10000);
        MidletHarness.call("enableChannel", Boolean.TRUE);
        launch();
        assertEquals("audio/x-wav", GameEngine2.channel.media.getMimeType());
        // Without an audio device Manager gives SoundPlayer no Player; the channel has started.
        assertTrue(GameEngine2.channel.isActive(false));
        // The loop moves its fades on: a fade-in ends playing at its level, a fade-out stopped.
        Field state = PlaybackChannel.class.getDeclaredField("state");
        Field level = PlaybackChannel.class.getDeclaredField("target");
        state.setAccessible(true);
        level.setAccessible(true);
        GameEngine2.channel.startTransition(300, 80);
        MidletHarness.waitFor(() -> state.getInt(GameEngine2.channel) == 2 && level.getInt(GameEngine2.channel) == 80, 2000);
        GameEngine2.channel.beginFadeOut(300);
        MidletHarness.waitFor(() -> state.getInt(GameEngine2.channel) == 0 && level.getInt(GameEngine2.channel) == 0, 2000);
        // A first argument of 0 restores level 100 for the tests that follow.
        GameEngine2.channel.startTransition(0, 100);
    }

    @Test
    public void job4HidingPausesWithGermanLabelsAndSelectResumes() throws Exception {
        Display display = Display.getDisplay(AppTHQTemplate.instance);
        // A BlankCanvas on the display hides the demo, which pauses the engine and the channel.
        display.setCurrent(new BlankCanvas());
        MidletHarness.waitFor(() -> GameEngine2.paused, 5000);
        assertFalse(GameEngine2.channel.isActive(false));
        // A level set while paused keeps the channel paused and is the level it resumes at.
        GameEngine2.channel.fadeTo(0, 37);
        // A repeated call while paused must not start the channel either.
        GameEngine2.channel.fadeTo(0, 37);
        assertFalse(GameEngine2.channel.isActive(false));
        display.setCurrent(demo);
        shows("Pausiert", 0, demo.getWidth() / 2, demo.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        shows("Weiter", 0, 2, demo.getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        // SOFT_RIGHT on the pause screen neither exits nor resumes.
        press(SOFT_RIGHT);
        assertTrue(GameEngine2.paused && GameEngine2.running);
        // SOFT_LEFT resumes on the title page, with sound active at the level 37 set while paused.
        press(SOFT_LEFT);
        softKeys("W\u00e4hlen", "Been.");
        shows(GameConfig.title, 1, 4, 4, TL);
        assertTrue(GameEngine2.channel.isActive(false));
        assertEquals(37, GameEngine2.channel.targetLevel);
    }

    @Test
    public void job5ExitGivesTheCatalogBackRunning() throws Exception {
        // The channel is kept here because exiting clears GameEngine2.channel.
        SoundPlayer channel = GameEngine2.channel;
        press(SOFT_RIGHT);
        MidletHarness.waitFor(() -> MidletHarness.current() == catalog && !AppTHQTemplate.isPaused(), 10000);
        assertEquals(20, MidletHarness.screen());
        assertFalse(AppTHQTemplate.isGameRunning());
        assertNull(GameEngine2.channel);
        assertFalse(channel.isActive(false));
        int ticks = AppTHQTemplate.tickCount;
        // More than three ticks show that the catalog loop runs again.
        MidletHarness.waitFor(() -> AppTHQTemplate.tickCount > ticks + 3, 5000);
        // From screen 20, SOFT_RIGHT leads back to screen 9, showing that the catalog takes keys
        // again.
        press(SOFT_RIGHT);
        MidletHarness.waitScreen(9);
    }
}
