import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a channel's media through a MIDP Player built from an in-memory byte array, and reacts to
 * the player's device events.
 */
public final class SoundPlayer extends PlaybackChannel implements PlayerListener
{
	private Player player; // MIDlet-media-specific player
    private static boolean initDone = false;

	/**
	 * Initializes the player using the application's media data.
	 */
	public final void initPlayer()
	{
		// The entry at media.dataIndex must be a byte array; any other type throws here, outside
		// the try block.
		byte[] soundBytes = (byte[]) GameEngine2.soundData[media.dataIndex];
		
		try
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(soundBytes);
			
			Player newPlayer = Manager.createPlayer(byteStream, media.getMimeType());
			newPlayer.addPlayerListener(this);
			
			configurePlayer(newPlayer, media.looping);
			
			byteStream.close();
			// Assigned only if creation and loop setup succeeded; otherwise the field keeps its
			// previous value.
			player = newPlayer;
		}
		catch (Exception e)
		{
			
		}
	}
	

	/**
	 * Closes the player and preserves system resources. This needs to be done in order to give up media devices which cannot be shared.
	 */
	public final void closePlayer()
	{
		// The field is always null afterwards, so getPlayer() reports
		// that a new player is needed.
		if (player != null && player.getState() != Player.CLOSED)
			player.close();
		player = null;
	}
	
	
	/**
	 * @return the handle to the system player
	 */
	public final Object getPlayer()
	{
		return player;
	}
	
	
	/**
	 * Attempts to start the player.
	 */
	public final boolean startPlayer(int volume)
	{
		try
		{
			// The volume is set before start so playback begins at the scaled level. Any
			// exception, including a missing player, returns false.
			applyLevel(volume);
			player.start();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	/**
	 * Attempts to stop the player.
	 */
	public final void stopPlayer()
	{
		try {
			player.stop();
		}
		catch (Exception e)
		{
			
		}
	}
	
	
	/**
	 * Sets the current volume.
	 */
	public final void setVolume(int volume)
	{
		// Controls are not yet available while UNREALIZED; without an audio device
		// no player was created.
		if (player != null && player.getState() != Player.UNREALIZED)
		{
			Control volumeControl = player.getControl("VolumeControl");

			if (volumeControl != null)
			{
				((VolumeControl) volumeControl).setLevel(volume);
			}
		}
	}
	
	
	/**
	 * Tells whether the underlying player is in the started state.
	 */
	public final boolean isPlaying()
	{
		if (player.getState() == Player.STARTED)
			return true;
		else return false;
	}
	

	/**
	 * Called by the player whenever its state changes.
	 */
	public final void playerUpdate(Player p, String event, Object data)
	{
		if ("deviceAvailable".equals(event))
			GameEngine2.onDeviceAvailable(media.type);
		else if ("deviceUnavailable".equals(event))
		{
		}
		else if ("endOfMedia".equals(event))
		{
		}
	}
	
	
	/**
	 * Configures ( realizes & prefetches ) a system player for media transmission.
	 */
	private static void configurePlayer(Player player, boolean streaming)
	{
		// -1 loops until stopped. Realize and prefetch errors are swallowed, so a later start may
		// still fail.
		player.setLoopCount(streaming ? -1 : 1);
			
		try
		{
			player.realize();
			player.prefetch();
		}
		catch (Exception e)
		{
			
		}
	}

    public static void initOnce() {
        if (initDone) {
            return;
        }
        initDone = true;
    }

    public static void resetInit() {
        initDone = false;
    }
}
