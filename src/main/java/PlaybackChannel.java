/**
 * Channel which can be played ( one-shot ) and streamed ( looping ).
 */

public abstract class PlaybackChannel	
{
	
	/** The asset which is currently set as media. */
	
	public PlaybackItem media;
	
	
	/** The state the channel is currently in. */
	
	private int state;
	
	
	/** The volume level currently applied. */
	
	private int target;
	
	
	/** The volume from where the channel is coming from. */
	
	private int previous;
	
	
	/** The time at which the current state started. */
	
	private int startTime;
	
	
	/** The duration of the current state. */
	
	private int duration;
	
	
	/** The volume level the channel is heading for. */
	
	public int targetLevel;
    private static boolean initialized = false;

	/** Closes the current player and initializes one for the given media. */
	
	public final void setMedia(PlaybackItem asset)
	{
		// The current player is closed first, also when the media is cleared.
		closePlayer();
		media = asset;
		// initPlayer reads media, so it must run after the assignment.
		initPlayer();
	}
	
	
	/** Stops the media; looping media that was playing is marked as paused. */
	
	public final void stop(boolean close)
	{
		if (media == null)
			return;
		
		// States: 0 stopped, 1 fading toward targetLevel, 2 playing, 3 fading out, 4 paused. Stop
		// ends in 0 unless pausing.
		int stateAfterStop = 0;
		
		// Type 0 media is never paused; other looping media is paused only if playing or fading
		// in.
		if (media.type != 0 && media.looping && state != 3 && state != 0)
			stateAfterStop = 4;
		
		// This stops the player at once; the state is overwritten next, so a paused channel keeps
		// 4.
		beginFadeOut(0);
		
		state = stateAfterStop;
		
		if (close)
			closePlayer();
	}
	
	
	/** Continues a stopped ( paused ) player. */
	
	public final void resumeIfPaused()
	{
		if (state == 4 && media != null)
		{
			int audioType = media.type;
			
			// Type 1 resumes only with effects enabled, type 0 only with music enabled.
			if (audioType == 1 && !AppTHQTemplate.isChannel1Enabled())
				return;
			if (audioType == 0 && !AppTHQTemplate.isChannel0Enabled())
				return;
			
			startTransition(0, targetLevel);
		}
	}
	
	
	/** Transits to a target volume level. */
	
	public final void fadeTo(int fadeMs, int volume)
	{
		// Already at this level, so no fade is needed. Level 0 is treated as stopped.
		if (target == volume)
		{
			targetLevel   = volume;
			state          = volume == 0 ? 0 : 2;
			return;
		}
		
		// While paused, only the level to resume at changes and nothing reaches the player.
		if (state == 4)
		{
			targetLevel = volume;
			return;
		}
		
		// A nonzero duration lets advanceFade ramp from the current level; zero applies the level
		// at once.
		if (fadeMs != 0)
		{
			state       = 1;
			previous    = target;
			targetLevel = volume;
			startTime   = GameEngine2.getTime();
			duration    = fadeMs;
		}
		else
		{
			state = 2;
			applyLevel(volume);
			targetLevel = volume;
		}
	}
	
	
	/** Starts the player, fading in when a duration is given. */
	
	public final boolean startTransition(int fadeMs, int volume)
	{
		targetLevel = volume;
		
		// Recreates the player if it was closed, for example by stop(true).
		if (getPlayer() == null)
			setMedia(media);
		
		// A fade-in starts at 0 so advanceFade ramps up to volume.
		if (fadeMs != 0)
		{
			state = 1;
			previous    = 0;
			target      = 0;
		}
		else
		{
			state = 2;
			target      = volume;
		}
		
		boolean success = tryStart(target);
		
		// Timing is set after start, so the fade is measured from playback start.
		startTime   = GameEngine2.getTime();
		duration    = fadeMs;
		
		return success;
	}
	
	
	/**
	 * Attempts to start the player.
	 */
	public final boolean tryStart(int volume)
	{
		try
		{
			return startPlayer(volume);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	/**
	 * Attempts to stop the player.
	 */
	public final void stopAndReset()
	{
		try
		{
			// Cleared before stopping, so the stored level reads 0 even if stopPlayer throws.
			target = 0;
			stopPlayer();
		} catch (Exception e) {}
	}
	
	
	/** Tells whether the channel is active. */
	
	public final boolean isActive(boolean onlyPlaying)
	{
		// A paused channel counts as active only when onlyPlaying is true.
		if (onlyPlaying || state != 4)
		{
			if (media != null && (state == 4 || state != 0 && media.looping || getPlayer() != null && isPlaying()))
				return true;
		}
		
		return false;
	}
	
	
	/** Begins a fadeOut. */
	
	public final void beginFadeOut(int fadeMs)
	{
		if (state == 0)
			return;
		
		// Paused means the player is already stopped, so only the state changes.
		if (state == 4)
		{
			state = 0;
		}
		else if (fadeMs != 0)
		{
			// advanceFade ramps target down to 0 and then stops the player.
			state       = 3;
			previous    = target;
			startTime   = GameEngine2.getTime();
			duration    = fadeMs;
			targetLevel   = 0;
		}
		else
		{
			state = 0;
			stopAndReset();
		}
	}
	
	
	/** @return the media's level, or 0 when stopped or past half of a fade out. */
	
	public final int currentLevel()
	{
		// Returns media.level while active. For a fade of 1000 started at 5000, it returns 0
		// after 5500.
		if (state == 0)
			return 0;
		else if (state == 3 && GameEngine2.getTime() > startTime + (duration >> 1))
			return 0;
		else return media.level;
	}
	
	
	/** Scales a level by the volume setting of the media's type, clamped to 1..100. */
	
	public final int levelFor(int level)
	{
		// Example: level 80 with setting 2 gives 40, and setting 4 keeps 80. Level 0 still sends
		// 1.
		return AppTHQTemplate.clamp(level * AppTHQTemplate.getVolume(media.type) / 4, 1, 100);
	}
	
	
	/** Stores the level and passes the scaled value to the player. */
	
	public final void applyLevel(int level)
	{
		target = level;
		setVolume(levelFor(level));
	}
	
	
	/** Advances the fade. */
	
	public final void advanceFade()
	{
		// Reapplies the current level when the volume setting for this type changed.
		if (AppTHQTemplate.isLevelChanged(media.type))
			applyLevel(target);
		
		if (state != 4 && target != targetLevel)
		{
			if (duration == 0)
				applyLevel(targetLevel);
			else
			{
				int passedTime = GameEngine2.getTime() - startTime;
				int relativeTime = AppTHQTemplate.min(passedTime, duration);
				int diff = targetLevel - previous;
				// Linear ramp. With previous 0, targetLevel 80, duration 1000 and 250 elapsed, the
				// level is 20. The min caps the ramp at targetLevel.
				int newLevel = previous + diff * relativeTime / duration;
				applyLevel(newLevel);
			}
		}
		
		if (state == 1 && target == targetLevel)
			state = 2;
		
		// The fade-out has reached 0, so the player is stopped.
		if (state == 3 && targetLevel == 0 && target == 0)
		{
			state = 0;
			stopAndReset();
		}
	}
	
	
	/**
	 * Child classes need to be implement all functions related
	 * to playing sounds. Therefore, basis information like player objects,
	 * volume control or general concepts like who to start up a player are hidden
	 * behind the functions such that super-level sound controlling code is encapsulated properly.
	 */
	
	/** Restarts a channel if it's in a playing state. */
	
	public final void restartIfPlaying()
	{
		// Acts only while fading in or playing. A channel at level 30 mid-fade restarts at 30 in
		// state 2, without a fade.
		if (state == 2 || state == 1)
		{
			// Saved first because beginFadeOut(0) resets target to 0.
			int volume = target;
			beginFadeOut(0);
			startTransition(0, volume);
		}
	}
	
	
	/**
	 * Initializes the player for the current media.
	 */
	public abstract void initPlayer();
	
	
	/**
	 * Closes the player and preserves system resources. This needs to be done in order to give up media devices which cannot be shared.
	 */
	public abstract void closePlayer();
	
	
	/**
	 * @return the handle to the system player
	 */
	public abstract Object getPlayer();
	
	
	/**
	 * Attempts to start the player.
	 */
	public abstract boolean startPlayer(int volume);
	
	
	/**
	 * Attempts to stop the player.
	 */
	public abstract void stopPlayer();
	
	
	/**
	 * Sets the current volume.
	 */
	public abstract void setVolume(int volume);
	
	
	/**
	 * Tells whether the underlying player is running.
	 * This determines if a player is considered "active" in case it's not playing.
	 */
	public abstract boolean isPlaying();

    /**
     * Sets only the flag; repeated calls have no further effect.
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
