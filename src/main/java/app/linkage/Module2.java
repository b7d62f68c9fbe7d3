package app.linkage;

/**
 * A module whose job ({@link #execute()}) runs on a background worker, started by {@link #schedule}.
 */
public abstract class Module2 extends Module3 {
	private Thread worker;

	public Module2(String name) {
		this(name, null);
	}

	public Module2(String name, String description) {
		super(name, description);
	}

	/** The module's job, run on the worker. */
	public void execute() {
	}

	/** Runs the job on a new worker thread after the delay (ms); with repeat, again after each delay while enabled. */
	public void schedule(long delay, boolean repeat) {
		worker = new Thread(() -> {
			do {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					return;
				}
				execute();
			} while (repeat && isEnabled());
		}, getName());
		worker.setDaemon(true);
		worker.start();
	}

	/** Disabling stops a job that is still waiting or sleeping. */
	@Override
	public void onDisable() {
		if (worker != null) {
			worker.interrupt();
		}
	}
}
