// Stand-in for the game: a handle onto a potion item type, which reads a potion stack's effects and name.
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ParticleHandle extends BaseHandle {

	public ParticleHandle(Object potion) {
		super(potion);
	}

	// the stack's effects, each as "name level (seconds)"
	public List<Object> getAttributes(ItemStack stack) {
		return new ArrayList<>(((GameItem.Stack) stack.getHandle()).effects);
	}
}
