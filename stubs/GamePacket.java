// Stand-in for the game: its network packets, plain state. The kinds are the classes that the class tables
// (TypeConstants, Items) name.
package app.linkage;

public class GamePacket {

	// the server sets an entity's motion, in 1/8000 blocks a tick
	public static class Velocity extends GamePacket {
		public final int entityId, motionX, motionY, motionZ;

		public Velocity(int entityId, int motionX, int motionY, int motionZ) {
			this.entityId = entityId;
			this.motionX = motionX;
			this.motionY = motionY;
			this.motionZ = motionZ;
		}
	}

	// the server moves an entity to a height, in 1/32 blocks
	public static class EntityMove extends GamePacket {
		public final int entityId, y;

		public EntityMove(int entityId, int y) {
			this.entityId = entityId;
			this.y = y;
		}
	}

	// the server turns an entity (and moves it)
	public static class EntityRotate extends EntityMove {
		public final float yaw;

		public EntityRotate(int entityId, int y, float yaw) {
			super(entityId, y);
			this.yaw = yaw;
		}
	}

	// a sound plays at a place
	public static class Sound extends GamePacket {
		public final String name;
		public final double x, y, z;

		public Sound(String name, double x, double y, double z) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	// the server puts the player at a place
	public static class PlayerPosition extends GamePacket {
		public final double x, y, z;

		public PlayerPosition(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	// the client tells where its player is, each tick
	public static class Movement extends GamePacket {
		public final double x, y, z;
		public final boolean onGround;

		public Movement(double x, double y, double z, boolean onGround) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.onGround = onGround;
		}
	}

	// the client tells that its player starts or stops sprinting
	public static class Sprint extends GamePacket {
		public final boolean sprinting;

		public Sprint(boolean sprinting) {
			this.sprinting = sprinting;
		}
	}

	// the client clicked a slot of a window
	public static class WindowClick extends GamePacket {
		public final int windowId, slot, button, mode;

		public WindowClick(int windowId, int slot, int button, int mode) {
			this.windowId = windowId;
			this.slot = slot;
			this.button = button;
			this.mode = mode;
		}
	}

	// the client used the item in a hotbar slot
	public static class UseItem extends GamePacket {
		public final int slot;

		public UseItem(int slot) {
			this.slot = slot;
		}
	}
}
