/*
 * A canvas whose paint draws nothing, plus a static flag that initialize() sets once and release()
 * clears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	// Whether initialize() has run.
	private static boolean initialized;

	public GameCanvas() {
	}

	public final void paint(Graphics g) {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
	}

	public static void release() {
		initialized = false;
	}
}
