/**
 * Public mutable screen size, starting at 320 by 240.
 */
public final class Layout {

    public Layout() {
    }

    public static int width = 320;
    public static int height = 240;
}
