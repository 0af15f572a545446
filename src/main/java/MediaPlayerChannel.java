/*
 * Plays one sound through an MMAPI Player built from cached sound bytes, and supplies the player
 * hooks that GameCanvasHost's fade and state logic calls. loadPlayer creates, realizes and
 * prefetches the player; releasePlayer closes it; startPlayer applies the level and then starts
 * playback. The channel listens to its own player, so regaining the audio device asks GameEngine
 * to restart this channel.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Channel backed by an MMAPI Player built from the cached bytes at source.soundIndex.
 */
public final class MediaPlayerChannel extends GameCanvasHost implements PlayerListener {
    private Player player;

    /**
     * On any exception the field is not assigned. After the releasePlayer in setSource, that
     * leaves it null, and the next play tries loading again.
     */
    public final void loadPlayer() {
        byte[] bytes = (byte[])GameEngine.soundBytes[super.source.soundIndex];
        try {
            ByteArrayInputStream stream;
            Player variable = Manager.createPlayer((stream = new ByteArrayInputStream(bytes)), super.source.getMimeType());
            variable.addPlayerListener(this);
            configurePlayer(variable, super.source.looping);
            stream.close();
            this.player = variable;
        } catch (Exception e) {
        }
    }

    public final void releasePlayer() {
        if (this.player != null) {
            // Only players not yet closed get closed.
            if (this.player.getState() != Player.CLOSED) {
                this.player.close();
            }
        }
        this.player = null;
    }

    public final Object getPlayer() {
        return this.player;
    }

    /**
     * setVolume records the level and sends the scaled value to the VolumeControl before start. A
     * missing player or a failed start returns false.
     */
    public final boolean startPlayer(int level) {
        try {
            setVolume(level);
            this.player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void stopPlayer() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

    public final void setPlayerVolume(int volume) {
        Control control;
        // Controls are not yet available while UNREALIZED; without an audio device
        // no player was created.
        if (this.player != null && this.player.getState() != Player.UNREALIZED) {
            if ((control = this.player.getControl("VolumeControl")) != null) {
                ((VolumeControl)control).setLevel(volume);
            }
        }
    }

    /**
     * Only STARTED counts, so a prefetched or stopped player reports false.
     */
    public final boolean isPlaying() {
        if (this.player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String event, Object obj) {
        // Regaining the audio device restarts this channel in GameEngine. Device loss and end of
        // media are ignored.
        if ("deviceAvailable".equals(event)) {
            GameEngine.restartChannel(super.source.volumeChannel);
        } else {
            if ("deviceUnavailable".equals(event)) {
                return;
            }
            if ("endOfMedia".equals(event)) {
            }
        }
    }

    /**
     * A loop count of -1 repeats without end, and 1 plays once. Failures of realize or prefetch
     * are swallowed and leave the player in an earlier state, which setPlayerVolume checks before
     * it asks for controls.
     */
    private static void configurePlayer(Player player, boolean loop) {
        player.setLoopCount(loop ? -1 : 1);
        try {
            player.realize();
            player.prefetch();
        } catch (Exception e) {
        }
    }
    private static boolean armed2 = false;

    public static void arm() {
        if (armed2) return;
        armed2 = true;
    }

    public static void disarm() {
        armed2 = false;
    }
}
