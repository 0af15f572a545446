/**
 * Immutable playback descriptor. The constructor takes the format third, which differs from the
 * field order.
 */
public final class PlaybackItem {
    public final int dataIndex;
    public final int type;
    public final int level;
    public final boolean looping;
    public final int volume;
    public final int pan;
    /**
     * Format code read only by getMimeType: 1 MIDI, 2 WAV, 3 MP3; any other value gives a null
     * MIME type.
     */
    private final int mediaType;
    private static boolean armed = false;

    /**
     * Stores each argument as given, with no range checks, so an unknown format only shows up
     * later as a null MIME type.
     */
    public PlaybackItem(int index, int type, int format, int level, boolean loop, int volume, int pan) {
        this.dataIndex = index;
        this.type = type;
        this.mediaType = format;
        this.looping = loop;
        this.level = level;
        this.volume = volume;
        this.pan = pan;
    }

    public final String getMimeType() {
        switch (mediaType) {
            case 1:  return "audio/midi";
            case 2:  return "audio/x-wav";
            case 3:  return "audio/mpeg";      // MP3
            default: return null;
        }
    }
    /**
     * initOnce sets a static flag only when it is unset; resetInit clears it.
     */
    public static void initOnce() {
        if (armed) return;
        armed = true;
    }

    public static void resetInit() {
        armed = false;
    }
}
