/**
 * Immutable playback descriptor. The constructor takes type before duration and loop, which
 * differs from the field order.
 */
public final class PlaybackItem {
    public final int resourceIndex;
    public final int priority;
    public final int durationMs;
    public final boolean looping;
    public final int volume;
    public final int pan;
    private final int mediaType;
    private static boolean armed = false;

    public PlaybackItem(int index, int priority, int type, int duration, boolean loop, int volume, int pan) {
        this.resourceIndex = index;
        this.priority = priority;
        this.mediaType = type;
        this.looping = loop;
        this.durationMs = duration;
        this.volume = volume;
        this.pan = pan;
    }

    /**
     * Maps media type 1, 2 or 3 to a MIME string. Any other type yields null.
     */
    public final String getMimeType() {
        switch (mediaType) {
            case 1:  return "audio/midi";
            case 2:  return "audio/x-wav";
            case 3:  return "audio/mpeg";      // MP3
            default: return null;
        }
    }
    public static void arm() {
        if (armed) return;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }
}
