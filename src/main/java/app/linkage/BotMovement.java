package app.linkage;

/**
 * The plain speed mode: every move goes at the base ground speed (raised by the speed effect), along the
 * player's input.
 */
public class BotMovement extends Strategy.Mode {

	public BotMovement(TimerModule module, String description) {
		super(module, description);
	}

	@Override
	public void handleInput(PositionEvent input) {
		module.scale = module.computeSpeed();
		module.applyMotion(input, module.scale, GameClient.getPlayer());
	}
}
