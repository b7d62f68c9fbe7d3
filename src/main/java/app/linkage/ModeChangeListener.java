package app.linkage;

/**
 * Told by TimerModule's mode setting when another speed mode is picked: while the module is on, the new mode
 * starts afresh.
 */
public class ModeChangeListener implements Listener2 {
	private final TimerModule module;

	public ModeChangeListener(TimerModule module) {
		this.module = module;
	}

	@Override
	public void handle(Element element) {
		if (module.isEnabled()) {
			((Strategy) TimerModule.getStateMachine(module).getValue()).getImpl().onActivate();
		}
	}
}
