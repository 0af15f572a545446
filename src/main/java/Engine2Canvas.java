import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that forwards show, hide, key and paint calls to GameEngine2. A resize only
 * drops the Graphics, since the host gives the canvas a new buffer, and asks for a redraw.
 */
public final class Engine2Canvas extends GameCanvas {
    private Graphics graphics;
    private static boolean armed = false;

    public Engine2Canvas() {
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
    }

    public final void showNotify() {
        GameEngine2.flushScreen();
    }

    public final void hideNotify() {
        GameEngine2.markHidden();
    }

    public final void keyPressed(int key) {
        GameEngine2.onKeyPressed(key);
    }

    public final void keyReleased(int key) {
        GameEngine2.onKeyReleased(key);
    }

    public final void sizeChanged(int w, int h) {
        this.graphics = null;
        GameEngine2.flushScreen();
    }

    /**
     * Graphics is fetched lazily if missing. flushGraphics then copies the off-screen buffer to
     * the display.
     */
    public final void render() {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        GameEngine2.paintAll(this.graphics, getWidth(), getHeight());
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
