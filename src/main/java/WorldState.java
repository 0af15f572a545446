/**
 * Holds only a flag. initStatics and init both set it once; releaseStatics clears it.
 */
public final class WorldState {
    private static boolean initialized = false;

    public static void initStatics() {
        if (!initialized) initialized = true;
    }

    public static void init() {
        if (!initialized) initialized = true;
    }

    public static void releaseStatics() {
        initialized = false;
    }
}
