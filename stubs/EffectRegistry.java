// Stand-in for the game: its settings: the key bindings (keyboard codes of LWJGL; the right mouse button is
// -99, the left one -100), mouse sensitivity, camera perspective and view distance.
package app.linkage;

public class EffectRegistry {

	private final KeyBinding attackKey = new KeyBinding(-100);
	private final KeyBinding forwardKey = new KeyBinding(17);
	private final KeyBinding backKey = new KeyBinding(31);
	private final KeyBinding leftKey = new KeyBinding(30);
	private final KeyBinding rightKey = new KeyBinding(32);
	private final KeyBinding inventoryKey = new KeyBinding(18);
	private final KeyBinding useKey = new KeyBinding(-99);
	private final KeyBinding dropKey = new KeyBinding(16);
	// the number keys 1 to 9: the hotbar slots
	final KeyBinding[] hotbarKeys = new KeyBinding[9];
	float sensitivity = 0.5F;
	int perspective;
	int viewDistance = 12;

	EffectRegistry() {
		for (int i = 0; i < 9; i++) {
			hotbarKeys[i] = new KeyBinding(2 + i);
		}
	}

	public KeyBinding getAttackKey() {
		return attackKey;
	}

	public KeyBinding getForwardKey() {
		return forwardKey;
	}

	public KeyBinding getBackKey() {
		return backKey;
	}

	public KeyBinding getLeftKey() {
		return leftKey;
	}

	public KeyBinding getRightKey() {
		return rightKey;
	}

	public KeyBinding getInventoryKey() {
		return inventoryKey;
	}

	// the key that uses the held item
	public KeyBinding getKeyBinding() {
		return useKey;
	}

	// the key that drops the held item
	public KeyBinding getHotbar() {
		return dropKey;
	}

	// the mouse sensitivity, 0 to 1
	public float getCooldown() {
		return sensitivity;
	}

	// 0 first person, 1 behind the player, 2 in front of it
	public int getPerspective() {
		return perspective;
	}
}
