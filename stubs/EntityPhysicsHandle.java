// Stand-in for the game: a handle onto the local player: movement input and sprint, abilities, fall
// distance, potion effects, its inventory, armour and inventory window, its fishing float.
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class EntityPhysicsHandle extends ValueProperty {

	public EntityPhysicsHandle(Object player) {
		super(player);
	}

	private GameEntity.Local player() {
		return (GameEntity.Local) handle;
	}

	public World getWorld() {
		return GameClient.getWorld();
	}

	public boolean isInGame() {
		return handle != null && GameClient.getWorld().getLoadedEntities().contains(handle);
	}

	public PlayerInventory getInventory() {
		return player().inventory;
	}

	public PlayerInventory getArmorInventory() {
		return player().armor;
	}

	// the player's own inventory window: 0-4 crafting, 5-8 armour, 9-35 the main inventory, 36-44 the hotbar
	public Inventory getInventoryContainer() {
		return Inventory.of(player());
	}

	public void closeScreen() {
		GameClient.displayScreen(null);
	}

	public int getSlot() {
		return player().inventory.getSelectedSlot();
	}

	public Movement getMovement() {
		return new Movement(player().hook);
	}

	public boolean isOnGround() {
		return player().onGround;
	}

	public boolean isRiding() {
		return player().riding != null;
	}

	public boolean isSpectator() {
		return player().spectator;
	}

	public boolean isFlying() {
		return player().flying;
	}

	public boolean isCreative() {
		return player().creative;
	}

	public boolean isInLiquid() {
		return player().inLiquid;
	}

	public boolean isBlocked() {
		return player().collided;
	}

	public float getFallDistance() {
		return player().fallDistance;
	}

	public void setFallDistance(float distance) {
		player().fallDistance = distance;
	}

	public void setYaw(float yaw) {
		player().yaw = yaw;
	}

	public void setPitch(float pitch) {
		player().pitch = pitch;
	}

	public void setMotionY(double motion) {
		player().motionY = motion;
	}

	public void setMotionX(double motion) {
		player().motionX = motion;
	}

	public void setMotionZ(double motion) {
		player().motionZ = motion;
	}

	public void setPosition(double x, double y, double z) {
		player().setPosition(x, y, z);
	}

	public float getEyeHeight() {
		return player().height * 0.9F;
	}

	public double[] getPosition() {
		return new double[] {getX(), getY(), getZ()};
	}

	public float getMoveForward() {
		return player().moveForward;
	}

	public float getMoveStrafe() {
		return player().moveStrafe;
	}

	// what tells the server where the player is
	public Transform getTransform() {
		return new Transform();
	}

	// the movement input and the sprint
	public Body getBody() {
		return new Body(player());
	}

	// the other entities within eight blocks
	public List<PropertyHandle> getNearbyEntities() {
		List<PropertyHandle> near = new ArrayList<>();
		for (Object entity : getWorld().getLoadedEntities()) {
			if (entity != handle && ((GameEntity) entity).distanceTo(getX(), getY(), getZ()) <= 8.0) {
				near.add(new PropertyHandle(entity));
			}
		}
		return near;
	}

	public boolean hasEffect(Potions.Effect effect) {
		return player().effects.containsKey(effect);
	}

	public EffectInstance getEffect(Potions.Effect effect) {
		return player().effects.get(effect);
	}

	// the effect with this number ends
	public void pressKey(int effectId) {
		player().effects.remove(Potions.effects()[effectId]);
	}

	public static class Transform {
		// one movement packet with the state's position and ground flag is sent
		public void apply(CurrentRef state) {
			GameClient.getNetworkHandler().sendPacket(new Packet(new GamePacket.Movement(state.getX(), state.getY(), state.getZ(), state.isOnGround())));
		}
	}

	public static class Body {
		private final GameEntity.Local player;

		Body(GameEntity.Local player) {
			this.player = player;
		}

		// the forward input (TimerModule's motion turns it by the yaw, as the game does)
		public double getDx() {
			return player.moveForward;
		}

		// the strafe input
		public double getDz() {
			return player.moveStrafe;
		}

		public void setForward(float forward) {
			player.moveForward = forward;
		}

		public void setStrafe(float strafe) {
			player.moveStrafe = strafe;
		}

		public boolean isActive() {
			return player.sprinting;
		}

		public void setActive(boolean sprinting) {
			player.sprinting = sprinting;
		}
	}
}
