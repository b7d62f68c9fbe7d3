package app.linkage;

/**
 * Keeps its speed through the air: while off the ground each move carries on at the last move's speed, on the
 * ground it goes at the base speed.
 */
public class FallBehavior extends Strategy.Mode {

	public FallBehavior(TimerModule module, String description) {
		super(module, description);
	}

	@Override
	public void handleInput(PositionEvent input) {
		EntityPhysicsHandle player = GameClient.getPlayer();
		double base = module.computeSpeed();
		module.scale = player.isOnGround() ? base : Math.max(base, module.distanceTravelled * 0.98D);
		module.applyMotion(input, module.scale, player);
	}
}
