package app.linkage;

/**
 * Hops: each time it lands while moving it jumps with a burst of speed, which then wears off in the air
 * down to the base speed.
 */
public class JumpBoost extends Strategy.Mode {

	public JumpBoost(TimerModule module, String description) {
		super(module, description);
	}

	@Override
	public void handleInput(PositionEvent input) {
		EntityPhysicsHandle player = GameClient.getPlayer();
		double base = module.computeSpeed();
		if (player.isOnGround() && isMoving(player)) {
			jump(input, player);
			module.scale = base * 2.149D;
		} else {
			module.scale = Math.max(base, module.distanceTravelled - module.distanceTravelled / 159.0D);
		}
		module.applyMotion(input, module.scale, player);
	}
}
