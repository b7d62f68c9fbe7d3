package app.linkage;

/**
 * One of TimerModule's speed modes: the option shown in its mode list, with the behaviour that runs while it
 * is selected.
 */
public class Strategy extends ModeOption {
	private final Mode impl;

	public Strategy(String name, Mode impl) {
		super(name);
		this.impl = impl;
	}

	public Mode getImpl() {
		return impl;
	}

	/**
	 * What a speed mode does: on activation, with each movement input, and on each tick. It is built with its
	 * module and its description text.
	 */
	public abstract static class Mode {
		protected final TimerModule module;

		protected Mode(TimerModule module, String description) {
			this.module = module;
		}

		public void onActivate() {
			module.scale = module.computeSpeed();
			module.distanceTravelled = 0.0D;
		}

		public abstract void handleInput(PositionEvent input);

		// standing still on the ground drops the speed back to the base
		public void onEvent(TickEvent event) {
			EntityPhysicsHandle player = GameClient.getPlayer();
			if (player.isOnGround() && !isMoving(player)) {
				module.scale = module.computeSpeed();
			}
		}

		protected static boolean isMoving(EntityPhysicsHandle player) {
			return player.getBody().getDx() != 0.0D || player.getBody().getDz() != 0.0D;
		}

		protected static void jump(PositionEvent input, EntityPhysicsHandle player) {
			input.setY(0.42D);
			player.setMotionY(0.42D);
		}
	}
}
