import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that forwards show, hide, key and paint calls to GameEngine. A resize only
 * drops the Graphics, since the host gives the canvas a new buffer; GameEngine reads the size.
 */
public final class OverlayScreen extends GameCanvas {
    private Graphics graphics;
    private static boolean armed = false;

    public OverlayScreen() {
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
    }

    public final void showNotify() {
        GameEngine.refreshScreen();
    }

    public final void hideNotify() {
        GameEngine.pauseOnHide();
    }

    public final void keyPressed(int key) {
        GameEngine.keyPressed(key);
    }

    public final void keyReleased(int key) {
        GameEngine.keyReleased(key);
    }

    public final void sizeChanged(int w, int h) {
        this.graphics = null;
    }

    /**
     * Graphics is fetched lazily if missing. flushGraphics then copies the off-screen buffer to
     * the display.
     */
    public final void render() {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        GameEngine.paintScreen(this.graphics, getWidth(), getHeight());
        flushGraphics();
    }
    public static void arm() {
        if (armed) return;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }
}
