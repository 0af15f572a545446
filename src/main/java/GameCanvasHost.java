/**
 * Tracks playback state and volume fades for one audio source, and leaves the real player to a
 * subclass through the abstract hooks. play, fadeTo, pause and halt choose a state and a fade
 * (start level, target, start time from GameEngine.now, duration). update, called repeatedly,
 * moves currentVolume along that fade and settles the state. Every level passes through
 * scaleVolume, which weights it by the source's channel setting in AppTHQTemplate, before it
 * reaches the player. halt can hold a looping channel in state 4 so that resumeIfPaused restarts
 * it later.
 */
public abstract class GameCanvasHost {
    public AudioFormatInfo source;
    /**
     * Phase: 0 stopped, 1 fading toward targetVolume, 2 steady, 3 fading to zero before stopping,
     * 4 held by halt until resumeIfPaused.
     */
    private int state;
    private int startVolume;
    /**
     * Unscaled level last applied through setVolume, or set directly by play and rewind; fades
     * read it as their start point.
     */
    private int currentVolume;
    private int fadeStartTime;
    private int fadeDuration;
    public int targetVolume;
    private static boolean armed = false;

    public final void setSource(AudioFormatInfo info) {
        // The old player is released first, also when the source is cleared. loadPlayer always
        // runs.
        releasePlayer();
        this.source = info;
        loadPlayer();
    }

    public final void halt(boolean release) {
        if (this.source == null) return;
        // Only looping sources on a nonzero channel that are in state 1, 2 or 4 are marked 4, so
        // resumeIfPaused restarts them. All others end stopped.
        int newState = 0;
        if (this.source.volumeChannel != 0) {
            if (this.source.looping) {
                if (this.state != 3) {
                    if (this.state != 0) {
                        newState = 4;
                    }
                }
            }
        }
        // pause(0) stops and rewinds, or only clears state 4. newState is assigned afterwards, so
        // it overrides the 0 that pause leaves.
        pause(0);
        this.state = newState;
        if (release) {
            releasePlayer();
        }
    }

    public final void resumeIfPaused() {
        if (this.state == 4) {
            if (this.source != null) {
                // Volume channel 1 resumes only while music is enabled.
                if (this.source.volumeChannel != 1 || AppTHQTemplate.isChannel1Enabled()) {
                    play(0, this.targetVolume);
                }
            }
        }
    }

    /**
     * A held channel (state 4) only records the new target, and resumeIfPaused later plays at that
     * level. A duration of 0 applies the level at once.
     */
    public final void fadeTo(int duration, int target) {
        if (this.currentVolume == target) {
            this.targetVolume = target;
            this.state = target == 0 ? 0 : 2;
            return;
        }
        if (this.state == 4) {
            this.targetVolume = target;
            return;
        }
        if (duration != 0) {
            this.state = 1;
            this.startVolume = this.currentVolume;
            this.targetVolume = target;
            this.fadeStartTime = GameEngine.now();
            this.fadeDuration = duration;
        } else {
            this.state = 2;
            setVolume(target);
            this.targetVolume = target;
        }
    }

    /**
     * With no player, this reloads one through setSource first. Example: play(500, 80) starts at
     * level 0 in state 1, and update raises it to 40 once 250 ms have passed.
     */
    public final boolean play(int duration, int volume) {
        this.targetVolume = volume;
        if (getPlayer() == null) {
            setSource(this.source);
        }
        if (duration != 0) {
            this.state = 1;
            this.startVolume = 0;
            this.currentVolume = 0;
        } else {
            this.state = 2;
            this.currentVolume = volume;
        }
        boolean success = start(this.currentVolume);
        this.fadeStartTime = GameEngine.now();
        this.fadeDuration = duration;
        return success;
    }

    /**
     * Any exception thrown by startPlayer becomes a false result.
     */
    public final boolean start(int v) {
        try {
            return startPlayer(v);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Records level 0 before stopping, so a later fade starts from silence; any exception from
     * stopPlayer is swallowed.
     */
    public final void rewind() {
        try {
            this.currentVolume = 0;
            stopPlayer();
        } catch (Exception error) {
        }
    }

    /**
     * With paused false, a held channel counts as inactive. A looping source in states 1 to 3
     * counts as active without asking the player; all other cases need a player that reports it is
     * playing.
     */
    public final boolean isActive(boolean paused) {
        if (!paused && this.state == 4) {
            return false;
        }
        if (this.source == null) return false;
        if (this.state != 4) {
            if (this.state == 0 || !this.source.looping) {
                if (getPlayer() == null) return false;
                if (!isPlaying()) return false;
            }
        }
        return true;
    }

    /**
     * State 0 is left alone, and state 4 just drops to 0 without touching the player. A nonzero
     * duration starts a fade to 0 from the current level, which update finishes; otherwise the
     * channel stops and rewinds at once.
     */
    public final void pause(int duration) {
        if (this.state == 0) return;
        if (this.state == 4) {
            this.state = 0;
            return;
        }
        if (duration != 0) {
            this.state = 3;
            this.startVolume = this.currentVolume;
            this.fadeStartTime = GameEngine.now();
            this.fadeDuration = duration;
            this.targetVolume = 0;
        } else {
            this.state = 0;
            rewind();
        }
    }

    /**
     * Reports 0 once a fade-out is past its halfway point. Example: a fade starting at 1000 that
     * lasts 400 gives 0 from time 1201 on.
     */
    public final int getLevel() {
        if (this.state == 0) return 0;
        if (this.state == 3) {
            if (GameEngine.now() > this.fadeStartTime + (this.fadeDuration >> 1)) {
                return 0;
            }
        }
        return this.source.volume;
    }

    /**
     * Multiplies the channel setting by vol, divides by 4 with truncation and passes the result to
     * clamp with bounds 1 and 100. Example: setting 8 and vol 50 give 400 / 4 = 100.
     */
    public final int scaleVolume(int vol) {
        return AppTHQTemplate.clamp(((AppTHQTemplate.getVolume(this.source.volumeChannel)) * vol) / 4, 1, 100);
    }

    public final void setVolume(int volume) {
        this.currentVolume = volume;
        setPlayerVolume(scaleVolume(volume));
    }

    /**
     * Needs to be called every frame so that fades move; the fade time comes from GameEngine.now.
     */
    public final void update() {
        // Reapplies the current level when the catalog reports a new volume setting for the channel.
        if (AppTHQTemplate.isLevelChanged(this.source.volumeChannel)) {
            setVolume(this.currentVolume);
        }
        // Held channels keep their level untouched until they are resumed.
        if (this.state != 4) {
            if (this.currentVolume != this.targetVolume) {
                if (this.fadeDuration == 0) {
                    setVolume(this.targetVolume);
                } else {
                    // Linear step from startVolume; capping the elapsed time at fadeDuration keeps
                    // the level from overshooting. Example: from 100 to 0 over 1000 ms, at 250 ms
                    // this gives 100 + (-100 * 250) / 1000 = 75.
                    setVolume(this.startVolume + ((this.targetVolume - this.startVolume) *
                                AppTHQTemplate.min(GameEngine.now() - this.fadeStartTime, this.fadeDuration)) / this.fadeDuration);
                }
            }
        }
        // A fade-in that has reached its target becomes steady.
        if (this.state == 1) {
            if (this.currentVolume == this.targetVolume) {
                this.state = 2;
            }
        }
        // A fade-out that has reached zero stops the channel and rewinds it.
        if (this.state == 3) {
            if (this.targetVolume == 0) {
                if (this.currentVolume == 0) {
                    this.state = 0;
                    rewind();
                }
            }
        }
    }

    /**
     * Only channels in states 1 and 2 restart. The replay has no fade at the current level, so any
     * remaining fade-in target is dropped.
     */
    public final void restart() {
        if (this.state == 2 || this.state == 1) {
            int v = this.currentVolume;
            pause(0);
            play(0, v);
        }
    }

    /**
     * Hooks the subclass implements for its player; if getPlayer returns null, play reloads the
     * player through setSource.
     */
    public abstract void setPlayerVolume(int v);

    public abstract boolean isPlaying();

    public abstract void stopPlayer();

    public abstract Object getPlayer();

    public abstract boolean startPlayer(int v);

    public abstract void releasePlayer();

    public abstract void loadPlayer();
    public static void arm() {
        if (armed) return;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }
}
