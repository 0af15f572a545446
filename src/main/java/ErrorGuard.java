/**
 * An unchecked exception type that also carries a static flag, set by arm and cleared by disarm.
 */
public final class ErrorGuard extends RuntimeException {

    public ErrorGuard() {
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
