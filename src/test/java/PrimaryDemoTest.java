/*
 * Drives the primary demo end to end through one MidletHarness session, with tests a to f run in
 * name order because each starts from the state the previous one left. The first test walks the
 * catalog into the demo and stores its OverlayScreen in a static field; the pause test puts that
 * screen back on the display and the boss test reads its pixels. Enemy scans walk GameEngine's
 * live node list under the engine's own lock, reached by reflection, so the game loop cannot
 * change the list mid-walk. drawn paints one frame into a Graphics that keeps only strings, giving
 * a '|'-separated transcript for the assertions to search.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the primary demo, in German, through the running MIDlet from its start: one run,
 * one method a job, in the order they play (the boss's defeat ends the demo, so pause comes first).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrimaryDemoTest {
    /**
     * Set once the overlay is current in the first test. Later tests rely on it, so running one of
     * them alone meets a null.
     */
    private static OverlayScreen screen;

    private static Object lock() throws Exception {
        // Reads GameEngine's private static lock, so the scan synchronizes on the same object the
        // engine uses.
        java.lang.reflect.Field f = GameEngine.class.getDeclaredField("lock");
        f.setAccessible(true);
        return f.get(null);
    }

    // Enemies a tap can score on: holding a symbol other than the player's, not beside the player.
    private static Vector enemies() throws Exception {
        Vector v = new Vector();
        synchronized (lock()) {
            // Only living nodes are visited, starting from the static head.
            for (ObjectNode n = ObjectNode.head; n != null; n = n.getNextAlive()) {
                // A first slot above 1 rules out -1 and the symbol 1, which later taps use for the
                // gauge and the boss. Units within STOP_RANGE of the aim point are left out.
                if (n.type == 1 && n.firstSlot() > 1 && n.firstSlot() != GameEngine.playerUnit.firstSlot()
                        && !GameEngine.withinDistance(GameEngine.diff(n.position, GameEngine.aim), Unit.STOP_RANGE)) {
                    v.addElement(n);
                }
            }
        }
        // The Vector is a snapshot: its units can move or die once the lock is released.
        return v;
    }

    private static Unit enemy(int i) throws Exception {
        // Each call runs a fresh scan, so enemy(0) and enemy(1) may come from different scans;
        // callers that need fixed units store them first.
        return (Unit) enemies().elementAt(i);
    }

    // The strings the demo draws in one frame of a w x h screen.
    private static String drawn(int w, int h) throws Exception {
        // The leading bar means every drawn string has a bar on both sides, so a search such as
        // "|L1 S1|" matches only a whole string.
        final StringBuffer b = new StringBuffer("|");
        // All drawing calls except drawString do nothing, and the clip queries return 0.
        GameEngine.paintScreen(new Graphics() {
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int c) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x, int y, int w, int h) {}
            public void drawArc(int x, int y, int w, int h, int s, int a) {}
            public void fillArc(int x, int y, int w, int h, int s, int a) {}
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
            public void clipRect(int x, int y, int w, int h) {}
            public void setFont(javax.microedition.lcdui.Font font) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 0; }
            public int getClipHeight() { return 0; }
            public void drawString(String s, int x, int y, int a) {
                // Drawing "Pausiert" and then "Weiter" gives "|Pausiert|Weiter|".
                b.append(s).append('|');
            }
        }, w, h);
        return b.toString();
    }

    private static void tap(int symbol) throws Exception {
        // Sends the digit key for the symbol: symbol 3 presses '0' + 3, the code of '3'.
        MidletHarness.press('0' + symbol);
    }

    // Taps the player's symbol and waits until it has counted.
    private static void raiseStage() throws Exception {
        tap(GameEngine.playerUnit.firstSlot());
        // The tap has counted once no lane is pending and the player holds a symbol again.
        MidletHarness.waitFor(() -> Unit.pendingLane == -1 && GameEngine.playerUnit.firstSlot() != -1, 3000);
    }

    @Test
    public void a_job1FirstDemoReplacesTheCatalogAndWavesComeAlongTheLanes() throws Exception {
        // Walks the catalog through screens 3, 0, 9 and 20 into the demo. Each waitScreen keeps
        // the next press from arriving before its screen is up.
        MidletHarness.start();
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(9);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(20);
        MidletHarness.press(MidletHarness.FIRE);
        // The catalog's canvas is hidden, which pauses the catalog.
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof OverlayScreen && AppTHQTemplate.isPaused(), 5000);
        screen = (OverlayScreen) MidletHarness.current();
        assertTrue(GameEngine.running && GameEngine.levelNo == 1);
        // No enemies exist at the start; waves arrive later, hence the wait of up to 15 seconds
        // for two of them.
        assertTrue(enemies().isEmpty());
        MidletHarness.waitFor(() -> enemies().size() >= 2, 15000);
        for (int i = 0; i < 2; i++) {
            // Each enemy is on one of the four lanes 0 to 3 and stands on the map.
            assertTrue(enemy(i).lane >= 0 && enemy(i).lane < 4 && ObjectNode.isOnMap(enemy(i).position));
        }
        assertEquals(0, GameEngine.currentWave());
    }

    @Test
    public void b_job2LaneKeysHitTheirEnemiesShowComboAndScoreAndEmptyTapsHitNothing() throws Exception {
        // Enemies that reach the player take hp.
        MidletHarness.waitFor(() -> Unit.hp < 100 && enemies().size() >= 2, 20000);
        // Both units are stored before tapping, since each tap changes what enemies() returns.
        Unit a = enemy(0);
        Unit b = enemy(1);
        int sa = a.firstSlot();
        int sb = b.firstSlot();
        tap(sa);
        // When both enemies share a symbol only one tap is sent, and the assertion below still
        // expects both to have lost it.
        if (sb != sa) {
            tap(sb);
        }
        assertFalse(a.hasSlotValue(sa) || b.hasSlotValue(sb));
        String text = drawn(240, 320);
        // The combo message starts with '*' and is drawn as its own string.
        assertTrue(text, Unit.message.startsWith("*") && text.indexOf("|" + Unit.message) >= 0);
        boolean shown = false;
        // All 20 text slots are checked, and one of them drawn as a whole string is enough.
        for (int i = 0; i < 20; i++) {
            String points = GameEngine.textSlots[i];
            shown |= points != null && text.indexOf("|" + points + "|") >= 0;
        }
        assertTrue(text, shown);
        MidletHarness.waitFor(() -> GameEngine.score > 0, 5000);
        // No unit holds 9: the tap scores nothing and only stamps the time of the try.
        String[] texts = (String[]) GameEngine.textSlots.clone();
        String message = Unit.message;
        int before = GameEngine.now();
        tap(9);
        for (int i = 0; i < 20; i++) {
            assertTrue(GameEngine.textSlots[i] == null || GameEngine.textSlots[i] == texts[i]);
        }
        assertEquals(message, Unit.message);
        // lastTick is stamped even though nothing was hit.
        assertTrue(Unit.lastTick >= before);
        // The player's own symbol fills the stage gauge.
        raiseStage();
        assertEquals(1, Unit.stage);
        // One counted tap of the player's symbol gives stage 1, which is drawn as the string "L1
        // S1".
        assertTrue(drawn(240, 320).indexOf("|L1 S1|") >= 0);
        // The gauge takes symbol 1 while a stage is up, banks the stage and fills.
        MidletHarness.frames(3);
        tap(1);
        // Banking drops the stage to 0 and sets gaugeTarget to 1. gaugeLevel and gaugeFill reach 1
        // and 11 only over later frames, so they are waited for rather than asserted.
        assertEquals(0, Unit.stage);
        assertEquals(1, GameEngine.gaugeTarget);
        MidletHarness.waitFor(() -> GameEngine.gaugeLevel == 1 && GameEngine.gaugeFill == 11, 5000);
    }

    @Test
    public void c_job4HidingPausesWithGermanLabelsAndFireResumes() throws Exception {
        Display display = Display.getDisplay(AppTHQTemplate.instance);
        // A plain Form on the display hides the overlay, which pauses the engine.
        display.setCurrent(new Form(""));
        MidletHarness.frames(3);
        assertTrue(GameEngine.isPaused());
        // Engine time stands still while paused: five frames later now() has not changed.
        int time = GameEngine.now();
        MidletHarness.frames(5);
        assertEquals(time, GameEngine.now());
        // Showing the overlay again does not resume play; only FIRE does.
        display.setCurrent(screen);
        MidletHarness.frames(3);
        assertTrue(GameEngine.isPaused());
        String text = drawn(240, 320);
        // The German pause labels appear in the order they are drawn.
        assertTrue(text, text.indexOf("|Pausiert|Weiter|Been.|W\u00e4hlen|") >= 0);
        MidletHarness.press(MidletHarness.FIRE);
        assertFalse(GameEngine.isPaused());
        MidletHarness.frames(3);
        assertTrue(GameEngine.now() > time);
        assertTrue(drawn(240, 320).indexOf("Pausiert") < 0);
    }

    @Test
    public void d_job3BossWithItsEnergyBarAttacksAndFallsToTheKeys() throws Exception {
        // The level switch and waveDone are set under the engine lock, so the loop never sees
        // level 2 with waves still due.
        synchronized (lock()) {
            GameEngine.startLevel(2);
            // No waves, so only the boss attacks.
            Unit.waveDone = true;
        }
        Unit boss = GameEngine.bossUnit;
        MidletHarness.frames(3);
        // The pixel at 235,15 must have the colour 0xc040ff while the boss's energy is untouched;
        // a hit has to change it.
        assertEquals(0xc040ff, MidletHarness.pixel(screen, 235, 15));
        // Only the boss can take the player's hp below its full 100.
        MidletHarness.waitFor(() -> boss.state == 24, 10000);
        MidletHarness.waitFor(() -> Unit.hp < 100, 2000);
        // Below stage 5, each round raises the stage by one counted tap. At stage 5, a tap on
        // symbol 1 once the boss holds it takes 30 energy, so a boss with E energy falls after
        // E/30 hits, rounded up, within the 60 rounds.
        for (int i = 0; i < 60 && Unit.energy > 0; i++) {
            if (Unit.stage < 5) {
                raiseStage();
            } else {
                int energy = Unit.energy;
                MidletHarness.waitFor(() -> boss.hasSlotValue(1), 3000);
                tap(1);
                assertEquals(energy - 30, Unit.energy);
                assertTrue(MidletHarness.pixel(screen, 235, 15) != 0xc040ff);
            }
        }
        assertTrue(Unit.energy <= 0);
    }

    @Test
    public void e_job5TheDemoEndsAndTheCatalogRunsOnWhereItWas() throws Exception {
        // With its energy gone, the demo stops on its own and the catalog's GameView returns
        // unpaused.
        MidletHarness.waitFor(() -> !GameEngine.running && MidletHarness.current() instanceof GameView
                && !AppTHQTemplate.isPaused(), 10000);
        // The catalog is back on screen 20, where the demo was launched.
        assertEquals(20, MidletHarness.screen());
        assertFalse(AppTHQTemplate.isGameRunning());
        int ticks = AppTHQTemplate.tickCount;
        MidletHarness.frames(3);
        // A rising tick count over three frames shows that the catalog loop runs again.
        assertTrue(AppTHQTemplate.tickCount > ticks);
    }

    @Test
    public void f_job6InLandscapeAGermanTextHoldsThePlayPagesResumesInPortraitAndExits() throws Exception {
        // Landscape, 320 by 240, before launching again from screen 20.
        MidletHarness.resize(320, 240);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof OverlayScreen && GameEngine.running, 5000);
        MidletHarness.frames(5);
        // In landscape the play is held: no frame is counted.
        assertEquals(0, GameEngine.frameCount);
        String message = AppTHQTemplate.getNthField(LocalizedStrings.unplayableMessages, 1, ',');
        // The held text is the demo title as an {h} heading with a {p} page tag, followed by field
        // 1 of the comma-separated unplayableMessages.
        assertEquals("{h}" + LocalizedStrings.demoTitle + "{p}|" + message, PagedTextRendererSmall.getText());
        String text = drawn(320, 240);
        // The first page shows the title and then the soft keys Wählen and Been.
        assertTrue(text, text.startsWith("|" + LocalizedStrings.demoTitle + "|W\u00e4hlen|Been.|"));
        // DOWN turns to the message page, which no longer shows the title.
        MidletHarness.press(MidletHarness.DOWN);
        text = drawn(320, 240);
        assertTrue(text, text.startsWith("|In diesem Format") && text.indexOf(LocalizedStrings.demoTitle) < 0);
        // Portrait again, the play starts where it was held: at the start of the level.
        MidletHarness.resize(240, 320);
        // Back in portrait, frames run, and now() below 1000 shows that play began at the start of
        // the level.
        MidletHarness.waitFor(() -> GameEngine.frameCount > 3, 5000);
        assertTrue(GameEngine.now() < 1000);
        MidletHarness.resize(320, 240);
        int frames = GameEngine.frameCount;
        // SOFT_RIGHT in landscape exits. An unchanged frameCount shows that no play frame ran
        // between the resize and the exit.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(() -> !GameEngine.running && MidletHarness.current() instanceof GameView, 5000);
        assertEquals(20, MidletHarness.screen());
        assertEquals(frames, GameEngine.frameCount);
    }
}
