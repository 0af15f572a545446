/**
 * Describes an audio asset and its format.
 */

public final class AudioFormatInfo
{
	public final int soundIndex;
	
	public final int volumeChannel;
	
	/** The format code of this audio file, mapped to a MIME type by getMimeType(). */
	private final int formatCode;
	
	public final boolean looping;
	
	public final int volume;

	public final int priority;
	
	public final int repeatCount;
	private static boolean initialized = false;

	/**
	 * Sole constructor.
	 */

	public AudioFormatInfo(int soundIndex, int volumeChannel, int format, int volume, boolean looping, int priority, int repeatCount)
	{
		// Values are stored without checks. An unknown format shows up only as a null MIME type.
		this.soundIndex = soundIndex;
		this.volumeChannel = volumeChannel;
		this.formatCode = format;
		this.looping = looping;
		this.volume = volume;
		this.priority = priority;
		this.repeatCount = repeatCount;
	}


	/**
	 * Returns the MIME type of this audio file.
	 * 
	 * @return  The MIME type of this audio, or <code>null</code> if the type is unknown.
	 */

	public final String getMimeType()
	{
		// Only codes 1 to 3 are mapped. Any other code falls through to null.
		switch (formatCode)
		{
			case 1: return "audio/midi";
			case 2: return "audio/x-wav";
			case 3: return "audio/mpeg";
		}

		return null;
	}

    /**
     * Sets only the flag; the fields are final per instance.
     */
    public static void initOnce() {
        if (initialized) {
            return;
        }
        initialized = true;
    }

    public static void resetInit() {
        initialized = false;
    }
}
