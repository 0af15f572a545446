import javax.microedition.lcdui.Display;

/**
 * Shows the primary demo on its own canvas and runs its frame loop on a thread of its own. When
 * the demo ends (hp gone, last level done, or its exit key) the catalog releases it and gets its
 * canvas back.
 */
public final class PrimaryLauncher implements Runnable {
    private final AppTHQTemplate midlet;
    private final GameView canvas;
    private final OverlayScreen screen;

    private PrimaryLauncher(AppTHQTemplate midlet, GameView canvas, OverlayScreen screen) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.screen = screen;
    }

    public static void start(AppTHQTemplate midlet, GameView canvas) {
        OverlayScreen screen = new OverlayScreen();
        GameEngine.startLevel(1);
        Display.getDisplay(midlet).setCurrent(screen);
        new Thread(new PrimaryLauncher(midlet, canvas, screen)).start();
    }

    // One frame every frameDelay ms, as the catalog's runGameLoop, but never less than 10 ms apart.
    public final void run() {
        while (GameEngine.running) {
            long start = System.currentTimeMillis();
            screen.render();
            long wait = AppTHQTemplate.frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 10 ? 10 : wait);
            } catch (InterruptedException e) {
            }
        }
        AppTHQTemplate.stopSelected();
        Display.getDisplay(midlet).setCurrent(canvas);
        // Hiding the catalog paused it; it takes over again where it was.
        AppTHQTemplate.resumeGame();
    }
}
