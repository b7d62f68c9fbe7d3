// Stand-in for the game: a handle onto an entity in the world (a null handle when there is none): its kind,
// position, previous position, look, name, state, and distances computed from positions.
package app.linkage;

public class PropertyHandle extends BaseHandle {

	public PropertyHandle(Object entity) {
		super(entity);
	}

	protected GameEntity entity() {
		return (GameEntity) handle;
	}

	public double getX() {
		return entity().x;
	}

	public double getY() {
		return entity().y;
	}

	public double getZ() {
		return entity().z;
	}

	public double getPrevX() {
		return entity().prevX;
	}

	public double getPrevY() {
		return entity().prevY;
	}

	public double getPrevZ() {
		return entity().prevZ;
	}

	public float getYaw() {
		return entity().yaw;
	}

	public float getPrevYaw() {
		return entity().prevYaw;
	}

	public float getPitch() {
		return entity().pitch;
	}

	public double getMotionX() {
		return entity().motionX;
	}

	public double getMotionY() {
		return entity().motionY;
	}

	public double getMotionZ() {
		return entity().motionZ;
	}

	// how far a hit may reach past the bounding box
	public float getAlpha() {
		return entity().collisionBorder;
	}

	// the entity's bounding box
	public MatrixRef getVelocity() {
		GameEntity e = entity();
		return MatrixRef.create(e.x - e.width / 2, e.y, e.z - e.width / 2, e.x + e.width / 2, e.y + e.height, e.z + e.width / 2);
	}

	public float getHeight() {
		return entity().height;
	}

	public int getId() {
		return entity().id;
	}

	public String getName() {
		return entity().name;
	}

	public int getTicks() {
		return entity().ticks;
	}

	// the height last sent by the server, in its 1/32 steps
	public long getTime() {
		return Math.round(entity().prevY * 32.0);
	}

	public boolean isAlive() {
		return handle != null && !entity().dead;
	}

	public boolean isDead() {
		return handle == null || entity().dead;
	}

	public boolean isInvisible() {
		return entity().invisible;
	}

	public boolean isGlowing() {
		return entity().glowing;
	}

	public void setGlowing(boolean glowing) {
		entity().glowing = glowing;
	}

	// a living entity's held stack, a dropped item's stack
	public ItemStack getHeldItem() {
		if (handle instanceof GameEntity.Dropped) {
			return new ItemStack(((GameEntity.Dropped) handle).stack);
		}
		if (handle instanceof GameEntity.Player) {
			PlayerInventory inventory = ((GameEntity.Player) handle).inventory;
			return new ItemStack(inventory.getItems()[inventory.getSelectedSlot()]);
		}
		return new ItemStack(null);
	}

	public double distanceTo(double x, double y, double z) {
		return entity().distanceTo(x, y, z);
	}

	public float distanceTo(PropertyHandle other) {
		return (float) distanceTo(other.getX(), other.getY(), other.getZ());
	}

	// no solid block stands between the other's eyes and this entity's middle
	public boolean canSee(PropertyHandle other) {
		World world = GameClient.getWorld();
		double fromX = other.getX(), fromY = other.getY() + other.getHeight() * 0.85, fromZ = other.getZ();
		double toX = getX(), toY = getY() + getHeight() / 2.0, toZ = getZ();
		int steps = (int) Math.ceil(distanceTo(other) * 4.0);
		for (int i = 1; i < steps; i++) {
			double t = i / (double) steps;
			if (world.getBlockAt(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, fromZ + (toZ - fromZ) * t).isSolid()) {
				return false;
			}
		}
		return true;
	}
}
