/*
 * Measures running time in milliseconds without paused spans, reading either the system clock or a
 * parent stopwatch's elapsedMs, so a child only advances as far as its parent's elapsedMs does.
 * resume starts or continues, pause freezes, and updateElapsed refreshes elapsedMs.
 */
import java.util.Random;

public final class Stopwatch {

    public int elapsedMs;
    private long accumulatedMs;
    private long pausedAtMs;
    private long startMs;
    private int state = 0;
    private Stopwatch parent = null;

    static {
        new Random();
    }

    public Stopwatch(Stopwatch parent) {
        this.parent = parent;
    }

    public static final long nowMillis() {
        return System.currentTimeMillis();
    }

    public final void resume() {
        long now = readClock();
        switch(this.state) {
            case 0:
                this.startMs = now;
                break;
            case 2:
                // Example: started at 1000, paused at 1500 and resumed at 2000 adds 500, so at
                // 2600 elapsedMs is 1100.
                this.accumulatedMs += now - pausedAtMs;
                break;
            default:
                break;
        }

        this.state = 1;
        updateElapsed();
    }

    public final void pause() {
        updateElapsed();
        pausedAtMs = readClock();
        this.state = 2;
    }

    public final void reset() {
        this.elapsedMs = 0;
        pausedAtMs = 0L;
        this.startMs = 0L;
        this.accumulatedMs = 0L;
        this.state = 0;
    }

    public final void updateElapsed() {
        if (this.state == 1) {
            this.elapsedMs = (int)(readClock() - startMs - accumulatedMs);
        }
    }

    private final long readClock() {
        if (this.parent == null) {
            return nowMillis();
        }
        // The parent's value is only as current as its last updateElapsed call.
        return this.parent.elapsedMs;
    }

}
