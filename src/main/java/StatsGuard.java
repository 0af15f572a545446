/**
 * Keeps a private flag: initOnce sets it, and resetInit clears it.
 */
public final class StatsGuard {
    private static boolean initialized = false;

    public static void initOnce() {
        if (!initialized) initialized = true;
    }

    public static void resetInit() {
        initialized = false;
    }
}
