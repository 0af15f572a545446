/**
 * Holds only a flag that init sets once.
 */
public final class SessionState {
    private static boolean initialized = false;

    public static void init() {
        if (!initialized) initialized = true;
    }
}
