/**
 * Holds only a flag; releaseStatics clears it so initStatics sets it again.
 */
public final class StaticsGuard {
    private static boolean initialized = false;

    public static void initStatics() {
        if (!initialized) initialized = true;
    }

    public static void releaseStatics() {
        initialized = false;
    }
}
