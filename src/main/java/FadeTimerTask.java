import java.util.TimerTask;

/**
 * Timer task which restarts a channel if it still holds the expected media.
 */

public final class FadeTimerTask extends TimerTask
{
	/** The channel to be restarted. */
	private PlaybackChannel channel;

	/** The media the channel is expected to hold. */
	private PlaybackItem expectedMedia;
    private static boolean initialized = false;

	/**
	 * Creates a task for the given channel and the media it holds now.
	 */
	public FadeTimerTask(PlaybackChannel channel, PlaybackItem expectedMedia)
	{
		this.channel = channel;
		this.expectedMedia = expectedMedia;
	}

	/**
	 * Restarts the channel if its media is unchanged.
	 */
	
	public final void run()
	{
		try
		{
			// Identity check: if the channel switched media since scheduling, nothing happens.
			if (channel.media == expectedMedia)
				channel.restartIfPlaying();
		}
		catch (Exception e)
		{
			// Exceptions are swallowed, because one escaping run would end the Timer's thread.
			return;
		}
	}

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
