/*
 * A Canvas whose paint draws nothing, plus a static flag that arm sets once and disarm clears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BlankCanvas extends Canvas {

    public final void paint(Graphics g) {
    }
    private static boolean armed = false;

    public BlankCanvas() {
    }

    public static void arm() {
        if (armed) return;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }
}
