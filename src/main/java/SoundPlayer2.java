/*
 * Plays one media item through a Mobile Media API Player built from the byte array in
 * AppTHQTemplate.slotObjects at the media's id. initPlayer creates, realizes and prefetches the
 * player; startPlayer, stopPlayer, setVolume and isPlaying then act on it until closePlayer drops
 * it. As the player's listener it asks AppTHQTemplate.playChannel to play the media's volume
 * channel again when the audio device becomes available.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2 extends MediaChannel implements PlayerListener {
    private Player player;

    public SoundPlayer2() {
    }

    public final void initPlayer() {
        byte[] data = (byte[]) AppTHQTemplate.slotObjects[super.media.id];

        // Any failure is swallowed; the field is assigned only after every step succeeded, so on
        // failure it keeps its previous value.
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            Player created = Manager.createPlayer(stream, super.media.getMimeType());
            created.addPlayerListener(this);
            setLooped(created, super.media.streaming);
            stream.close();
            this.player = created;
        } catch (Exception e) {
        }
    }

    public final void closePlayer() {
        // A closed player is not closed twice.
        if (this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.close();
        }

        this.player = null;
    }

    public final Object getPlayer() {
        return this.player;
    }

    /**
     * Returns false instead of throwing when applying the level or starting fails, including when
     * no player exists.
     */
    public final boolean startPlayer(int level) {
        try {
            applyLevel(level);
            this.player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void stopPlayer() {
        // Exceptions, including a missing player, are ignored.
        try {
            this.player.stop();
        } catch (Exception e) {
        }

    }

    public final void setVolume(int level) {
        // Controls are only available once the player has been realized;
        // without an audio device no player was created.
        if (this.player != null && this.player.getState() != Player.UNREALIZED) {
            Control control;
            if ((control = this.player.getControl("VolumeControl")) != null) {
                ((VolumeControl)control).setLevel(level);
            }
        }

    }

    public final boolean isPlaying() {
        return this.player.getState() == Player.STARTED;
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        if ("deviceAvailable".equals(event)) {
            AppTHQTemplate.playChannel(super.media.volumeChannel);
        } else if (!"deviceUnavailable".equals(event)) {
            boolean ended = "endOfMedia".equals(event);
        }
    }

    private static void setLooped(Player target, boolean looped) {
        // A loop count of -1 repeats without end, so streaming media loops and other media play
        // once; realize and prefetch failures are ignored.
        target.setLoopCount(looped ? -1 : 1);

        try {
            target.realize();
            target.prefetch();
        } catch (Exception e) {
        }
    }

}
