import java.util.TimerTask;

public final class RefreshTask extends TimerTask {

	private GameCanvasHost owner;
	private AudioFormatInfo expectedSource;

	// Whether initialize() has run.
	private static boolean initialized;

	// A task for the given owner and the source it has now.
	public RefreshTask(GameCanvasHost owner, AudioFormatInfo expectedSource) {
		this.owner = owner;
		this.expectedSource = expectedSource;
	}

	// Refreshes the owner only while it is still on the expected source.
	public final void run() {
		try {
			// Compared by identity, so a task scheduled for an earlier source does nothing.
			if (owner.source != expectedSource) {
				return;
			}
			owner.restart();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
	}

	public static void release() {
		initialized = false;
	}
}
