/**
 * Tracks one run-once flag: init sets it, repeat calls do nothing, and release resets it.
 */
public final class InitGuardB {

    private static boolean initialized = false;

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
    }

    public static void release() {
        initialized = false;
    }
}
