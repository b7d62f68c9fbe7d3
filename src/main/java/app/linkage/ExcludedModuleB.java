package app.linkage;

/**
 * A registered module that MovementModule stands aside for: while it is on, the void is left alone.
 */
public class ExcludedModuleB extends Module3 {
	public ExcludedModuleB() {
		super("ExcludedModuleB", -1, Category.MOVEMENT);
	}
}
