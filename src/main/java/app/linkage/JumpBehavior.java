package app.linkage;

/**
 * Hops in stages, kept here (the module's tick sets its mode back to the option's index): a tick on the ground
 * while moving readies a jump (stage 2), the jump doubles the speed and the next move takes back part of it
 * (stage 3), then it slowly wears off.
 */
public class JumpBehavior extends Strategy.Mode {
	private int stage;

	public JumpBehavior(TimerModule module, String description) {
		super(module, description);
	}

	@Override
	public void onEvent(TickEvent event) {
		super.onEvent(event);
		EntityPhysicsHandle player = GameClient.getPlayer();
		if (player.isOnGround() && isMoving(player)) {
			stage = 2;
		}
	}

	@Override
	public void handleInput(PositionEvent input) {
		EntityPhysicsHandle player = GameClient.getPlayer();
		double base = module.computeSpeed();
		if (stage == 2 && player.isOnGround() && isMoving(player)) {
			jump(input, player);
			module.scale = base * 2.149D;
			stage = 3;
		} else if (stage == 3) {
			module.scale = module.distanceTravelled - 0.66D * (module.distanceTravelled - base);
			stage = 4;
		} else {
			module.scale = module.distanceTravelled - module.distanceTravelled / 159.0D;
		}
		module.scale = Math.max(base, module.scale);
		module.applyMotion(input, module.scale, player);
	}
}
