package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A background worker of the tracer overlay: while it runs, it searches the blocks within its range of the
// player, twice a second, for each block-search entry's block, and keeps a target for every one it finds.
public class TracerLayer implements Runnable {
	private final CopyOnWriteArrayList<TracerTarget> tracers;
	private final List<ChatLine> entities;
	private final DoubleSetting range;
	private volatile Thread thread;

	public TracerLayer(CopyOnWriteArrayList<TracerTarget> tracers, List<ChatLine> entities, DoubleSetting range) {
		this.tracers = tracers;
		this.entities = entities;
		this.range = range;
	}

	public void start() {
		this.thread = new Thread(this, "TracerLayer");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public void stop() {
		Thread running = this.thread;
		this.thread = null;
		if (running != null) {
			running.interrupt();
		}
	}

	@Override
	public void run() {
		while (this.thread == Thread.currentThread()) {
			scan();
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void scan() {
		EntityPhysicsHandle player = GameClient.getPlayer();
		World world = GameClient.getWorld();
		if (player == null || world.isNull()) {
			return;
		}
		int range = (int)Math.ceil(this.range.getValue());
		int centerX = (int)Math.floor(player.getX());
		int centerY = (int)Math.floor(player.getY());
		int centerZ = (int)Math.floor(player.getZ());
		for (ChatLine entry : this.entities.toArray(new ChatLine[0])) {
			BlockInfo wanted = BlockInfo.parse(entry.getText());
			if (wanted.isNull()) {
				continue;
			}
			for (int x = centerX - range; x <= centerX + range; x++) {
				for (int y = Math.max(0, centerY - range); y <= centerY + range; y++) {
					for (int z = centerZ - range; z <= centerZ + range; z++) {
						if (DistanceUtil.distance(player, x + 0.5, y + 0.5, z + 0.5) <= this.range.getValue() && world.getBlockAt(x, y, z).getBlock().equals(wanted.getBlock())) {
							add(new TracerTarget(entry.getId(), x, y, z, entry.getColor()));
						}
					}
				}
			}
		}
	}

	private void add(TracerTarget found) {
		for (TracerTarget target : this.tracers) {
			if (target.id == found.id && target.x == found.x && target.y == found.y && target.z == found.z) {
				return;
			}
		}
		this.tracers.add(found);
	}
}
