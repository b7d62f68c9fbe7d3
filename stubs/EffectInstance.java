// Stand-in for the game: a potion effect on an entity, its level and the ticks it has left.
package app.linkage;

public class EffectInstance {

	private final Potions.Effect effect;
	private final int level;
	private int duration;

	public EffectInstance(Potions.Effect effect, int level, int duration) {
		this.effect = effect;
		this.level = level;
		this.duration = duration;
	}

	public Potions.Effect getEffect() {
		return effect;
	}

	public int level() {
		return level;
	}

	public int duration() {
		return duration;
	}

	// one tick passes: the ticks left
	int tick() {
		return --duration;
	}

	@Override
	public String toString() {
		return effect.name + " " + (level + 1) + " (" + duration / 20 + "s)";
	}
}
