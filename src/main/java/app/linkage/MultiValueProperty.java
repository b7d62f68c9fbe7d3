package app.linkage;

/**
 * The local player seen through its state object, as the game of that version hands it out.
 */
public class MultiValueProperty extends EntityPhysicsHandle {

	public MultiValueProperty(Object state) {
		super(state);
	}
}
