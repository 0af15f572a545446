/**
 * Holds only a static flag that initialize() sets once and release() clears again.
 */
public final class TimerGuard2 {

	// Whether initialize() has run.
	private static boolean initialized;

	public TimerGuard2() {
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
