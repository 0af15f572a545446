/**
 * Holds only a static flag. arm sets it once and disarm clears it.
 */
public final class LevelGuard3 {

    public LevelGuard3() {
    }
    private static boolean armed = false;

    public static void arm() {
        if (armed) return;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }
}
