/*
 * Measures running time without the paused spans, either on the wall clock or, given a parent, on
 * the parent's elapsedMillis, so a child stands still while its parent is paused. update starts
 * the watch from state 0, resumes it from state 2 by adding the pause length to pausedTotal, and
 * refreshes elapsedMillis. pause freezes the value until the next update. A shared Random is kept
 * alongside.
 */
import java.util.Random;

public final class StopWatch {
    public int elapsedMillis;
    private long pausedTotal;
    private long pauseStart;
    private long startTime;
    private int state;
    private StopWatch parent;
    public static Random random = new Random();
    private static boolean armed = false;

    public StopWatch(StopWatch parent) {
        this.state = 0;
        this.parent = parent;
    }

    public static final long now() {
        return System.currentTimeMillis();
    }

    public static final int nextRandomInt() {
        return random.nextInt();
    }

    /**
     * elapsedMillis moves only through this call. With a parent, update the parent first so the
     * child reads its fresh value.
     */
    public final void update() {
        long currentTime;
        currentTime = currentTime();
        switch (this.state) {
            case 0:
                this.startTime = currentTime;
                break;
            case 2:
                this.pausedTotal += currentTime - this.pauseStart;
                break;
            default:
                break;
        }
        this.state = 1;
        updateElapsed();
    }

    /**
     * A second pause before update restarts the pause from that moment, so the earlier paused span
     * counts as running time.
     */
    public final void pause() {
        updateElapsed();
        this.pauseStart = currentTime();
        this.state = 2;
    }

    public final void reset() {
        this.elapsedMillis = 0;
        this.pauseStart = 0L;
        this.startTime = 0L;
        this.pausedTotal = 0L;
        this.state = 0;
    }

    public final void updateElapsed() {
        if (this.state == 1) {
            // Example: started at 1000, with 200 ms paused in total, time 1700 gives 500.
            this.elapsedMillis = (int)(currentTime() - this.startTime - this.pausedTotal);
        }
    }

    private final long currentTime() {
        if (this.parent == null) {
            return now();
        }
        return this.parent.elapsedMillis;
    }
    public static void arm() {
        if (armed) return;
        armed = true;
        random = new Random();
    }

    /**
     * random becomes null, so nextRandomInt needs arm again first.
     */
    public static void disarm() {
        random = null;
        armed = false;
    }
}
