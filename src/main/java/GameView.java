/*
 * A full-screen GameCanvas that passes show, hide and key events to AppTHQTemplate and draws
 * through AppTHQTemplate.renderTo. Its constructor and each resize tell ScreenLayoutConfig the
 * current screen size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas  {
    private Graphics graphics;

    public GameView() {
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
        ScreenLayoutConfig.setScreenSize(getWidth(), getHeight());
    }

    public final void showNotify() {
        AppTHQTemplate.onShow();
    }

    public final void hideNotify() {
        AppTHQTemplate.onHide();
    }

    public final void keyPressed(int key) {
        AppTHQTemplate.onKeyPressed(key);
    }

    public final void keyReleased(int key) {
        AppTHQTemplate.onKeyReleased(key);
    }

    /**
     * Takes fresh Graphics and the new size. If a layer exists it rebuilds the layers and their
     * text, or it rebuilds only the layers while the app runs. It then forces a full redraw and
     * swallows any exception from these steps.
     */
    public final void sizeChanged(int w, int h) {
        try {
            this.graphics = getGraphics();
            ScreenLayoutConfig.setScreenSize(w, h);
            if (AppTHQTemplate.findLayer() != null) {
                AppTHQTemplate.initLayers();
                AppTHQTemplate.updateLayerText();
                ScrollingTextPanel.initTick();
            } else if (AppTHQTemplate.running) {
                AppTHQTemplate.initLayers();
            }
            AppTHQTemplate.requestRedraw(true);
            render();
        } catch (Exception e) {
        }
    }

    public final void render() {
        // The Graphics is fetched again when it is missing.
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        AppTHQTemplate.renderTo(this.graphics, getWidth(), getHeight());
        // The host has no current screen yet while the first showNotify runs.
        if (isShown()) {
            flushGraphics();
        }
    }
}
