import java.util.Random;

public final class Stopwatch2 {

	public int elapsed;
	private int state;
	private Stopwatch2 parent;
	private long startMark;
	private long lastMark;
	private long pausedTotal;

	public static Random random = new Random();

	// Whether initRandom() has run.
	private static boolean randomReady;

	// With a parent, time is read from the parent's elapsed value instead of the clock.
	public Stopwatch2(Stopwatch2 p) {
		state = 0;
		parent = p;
	}

	public static final long now() {
		return System.currentTimeMillis();
	}

	public static final int nextRandom() {
		return random.nextInt();
	}

	// Starts or resumes; time spent paused is not counted.
	public final void advance() {
		long t = currentTime();
		// State 0 starts from the current time and state 2 adds the paused span to pausedTotal. In
		// state 1 both marks stay as they are.
		switch (state) {
		case 0: {
			startMark = t;
			break;
		}
		case 2: {
			pausedTotal += t - lastMark;
			break;
		}
		}
		state = 1;
		accumulate();
	}

	// Pauses; only a running stopwatch pauses, so an earlier pause or a missing start is kept.
	public final void mark() {
		if (state != 1) {
			return;
		}
		accumulate();
		lastMark = currentTime();
		state = 2;
	}

	public final void reset() {
		elapsed = 0;
		pausedTotal = 0L;
		lastMark = 0L;
		startMark = 0L;
		state = 0;
	}

	public final void accumulate() {
		if (state == 1) {
			// Start at 1000, pause at 1500, resume at 1800: at 2000, elapsed is 2000 - 1000 - 300
			// = 700.
			elapsed = (int) (currentTime() - startMark - pausedTotal);
		}
	}

	private final long currentTime() {
		if (parent == null) {
			return now();
		}
		// The parent's elapsed value changes only when the parent accumulates.
		return parent.elapsed;
	}

	public static void initRandom() {
		if (randomReady) {
			return;
		}
		randomReady = true;
		random = new Random();
	}

	public static void releaseRandom() {
		random = null;
		randomReady = false;
	}
}
