/**
 * Runs a one-time setup that resets the four-entry colors table and then initializes other
 * subsystems in a fixed order. Repeat calls return early until release clears both the table and
 * the flag.
 */
public final class ColorPalette {

    private static boolean initialized = false;

    public static int[] colors = {4672855, 3418903, 7423796, 4479029};

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        colors = new int[] {
                4672855, 3418903, 7423796, 4479029
        };
        CommonSetup.init();

        int[] alternateColors;
        (alternateColors = new int[4])[0] = 2567735;
        alternateColors[1] = 10128477;
        alternateColors[2] = 1968896;
        alternateColors[3] = 5676705;

        LocalizedStrings.initOnce();
        GameEngine.initResources();
    }

    public static void release() {
        colors = null;
        initialized = false;
    }
}
