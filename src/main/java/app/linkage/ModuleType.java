package app.linkage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The module whose polling thread ({@link PollingThread2}) runs the jobs queued while the client
 * starts.
 */
public class ModuleType extends Module3 {
	private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();

	public ModuleType() {
		super("ModuleType", -1, Category.MISC);
	}

	/** Its polling thread runs the queued jobs until the client is ready. */
	@Override
	public void start() {
		App.instance.session.start(new PollingThread2(this));
	}

	public boolean hasWork() {
		return !work.isEmpty();
	}

	public void doWork() {
		Runnable job = work.poll();
		if (job != null) {
			job.run();
		}
	}
}
