// Stand-in for the game: its potion effects, numbered.
package app.linkage;

public class Potions {

	private static final Effect[] effects = new Effect[16];

	static {
		String[] names = {"", "speed", "slowness", "haste", "mining fatigue", "strength", "instant health", "instant damage",
				"jump boost", "nausea", "regeneration", "resistance", "fire resistance", "water breathing", "invisibility", "blindness"};
		for (int id = 1; id < names.length; id++) {
			effects[id] = new Effect(id, names[id]);
		}
	}

	// every effect, at its number
	public static Effect[] effects() {
		return effects;
	}

	public static Effect speed() {
		return effects[1];
	}

	public static Effect haste() {
		return effects[3];
	}

	public static class Effect {
		public final int id;
		public final String name;

		Effect(int id, String name) {
			this.id = id;
			this.name = name;
		}

		// a splash at the position: the entity gets the effect for a time that shrinks with its distance from it
		public void apply(PropertyHandle entity, double[] at, int duration) {
			double distance = entity.distanceTo(at[0], at[1], at[2]);
			if (distance < 4.0 && entity.getHandle() instanceof GameEntity.Living) {
				((GameEntity.Living) entity.getHandle()).effects.put(this, new EffectInstance(this, 0, (int) (duration * (1.0 - distance / 4.0))));
			}
		}
	}
}
