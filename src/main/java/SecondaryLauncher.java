import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * Runs the secondary demo for the catalog: start shows its canvas with GameConfig's texts and
 * starts its sound and frame loop; Exit ends the loop, releases the demo through
 * AppTHQTemplate.stopSelected and gives the display back to the catalog's canvas.
 */
public final class SecondaryLauncher implements Runnable {
    private final AppTHQTemplate midlet;
    private final GameView canvas;

    private SecondaryLauncher(AppTHQTemplate midlet, GameView canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Expects GameLifecycle.initAll to have run (SecondaryModule.init in launchSelected). */
    public static void start(AppTHQTemplate midlet, GameView canvas) {
        Engine2Canvas screen = new Engine2Canvas();
        GameEngine2.screen = screen;
        GameEngine2.language = 0;
        String code = AppTHQTemplate.getCurrentLanguage();
        for (int i = 0; code != null && AppTHQTemplate.getNthField(GameConfig.languageCodes, i, ',') != null; i++) {
            if (code.equals(AppTHQTemplate.getNthField(GameConfig.languageCodes, i, ','))) {
                GameEngine2.language = i;
            }
        }
        GameEngine2.clock.advance();
        int bar = GameEngine2.lineHeight(0) + 4;
        PagedTextRenderer text = GameEngine2.text = new PagedTextRenderer(0);
        // Down and up turn whole pages, which end at a {p} tag or at the bottom of the area.
        text.pageBreaks = true;
        text.open(AppTHQTemplate.pack(4, 4, screen.getWidth() - 8, screen.getHeight() - bar - 8), 0, 1, bar);
        text.setText("{h}" + GameConfig.title + "|" + GameConfig.version + "{p}|" + GameEngine2.label(GameConfig.unplayableMessage));
        GameEngine2.soundData[0] = read("/secondary/tone.wav");
        GameEngine2.channel = new SoundPlayer();
        // Lane 1 follows the catalog's sound setting; the tone is a looping WAV at full level.
        if (AppTHQTemplate.isChannel1Enabled()) {
            GameEngine2.channel.setMedia(new PlaybackItem(0, 1, 2, 100, true, 0, 0));
            GameEngine2.channel.startTransition(0, 100);
        }
        GameEngine2.running = true;
        Display.getDisplay(midlet).setCurrent(screen);
        new Thread(new SecondaryLauncher(midlet, canvas)).start();
    }

    private static byte[] read(String name) {
        try {
            InputStream in = SecondaryLauncher.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One frame every AppTHQTemplate.frameDelay ms, at least 10 ms apart, as in the catalog's
     * loop. The canvas is drawn only when something asked for it.
     */
    public void run() {
        while (GameEngine2.running) {
            long start = Stopwatch2.now();
            step();
            if (GameEngine2.repaint && GameEngine2.running) {
                GameEngine2.repaint = false;
                GameEngine2.screen.render();
            }
            long wait = AppTHQTemplate.max(10, AppTHQTemplate.frameDelay - (int) (Stopwatch2.now() - start));
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        AppTHQTemplate.stopSelected();
        Display.getDisplay(midlet).setCurrent(canvas);
        // Hiding the catalog paused it; it takes over again where it was.
        AppTHQTemplate.resumeGame();
    }

    /**
     * Hidden: pause the clock and close the sound. Paused, Select (Resume) resumes both. Running,
     * Exit ends the loop, Select turns the page while more text follows, and the arrow keys page.
     */
    private static void step() {
        int key = GameEngine2.softKey;
        GameEngine2.softKey = 0;
        if (GameEngine2.hidden) {
            GameEngine2.hidden = false;
            if (!GameEngine2.paused) {
                GameEngine2.paused = true;
                GameEngine2.clock.mark();
                GameEngine2.channel.stop(true);
                GameEngine2.repaint = true;
            }
        } else if (GameEngine2.paused) {
            if (key == -6) {
                GameEngine2.paused = false;
                GameEngine2.clock.advance();
                GameEngine2.channel.resumeIfPaused();
                GameEngine2.repaint = true;
            }
        } else if (key == -7) {
            GameEngine2.running = false;
        } else {
            if (key == -6 && PagedTextRenderer.isActive()) {
                GameEngine2.text.advance();
            }
            GameEngine2.text.update();
        }
        // The tone exists only with sound on; its fade moves on and it takes up a new volume.
        if (GameEngine2.channel.media != null) {
            GameEngine2.channel.advanceFade();
        }
        GameEngine2.latchedMask = 0;
    }
}
