// Stand-in for the game: a handle onto a living entity, with its health.
package app.linkage;

public class ValueProperty extends PropertyHandle {

	public ValueProperty(Object entity) {
		super(entity);
	}

	public float getHealth() {
		return ((GameEntity.Living) handle).health;
	}

	public float getMaxHealth() {
		return ((GameEntity.Living) handle).maxHealth;
	}
}
