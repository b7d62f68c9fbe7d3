// Stand-in for the game: its entities (players, mobs, animals, dropped items, vehicles, chests, a fishing
// hook), plain state that the client's handles read and write. The kinds are the classes that the class
// tables (TypeConstants, Items, EntityKinds) name.
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public class GameEntity {

	private static int lastId;

	public final int id = ++lastId;
	public String name;
	public double x, y, z, prevX, prevY, prevZ, motionX, motionY, motionZ;
	public float yaw, pitch, prevYaw, prevPitch, fallDistance;
	public float width = 0.6F, height = 1.8F, collisionBorder = 0.1F;
	public boolean onGround = true, invisible, glowing, dead;
	public int ticks;
	public GameEntity riding;

	public GameEntity(String name, double x, double y, double z) {
		this.name = name;
		setPosition(x, y, z);
		this.prevX = x;
		this.prevY = y;
		this.prevZ = z;
	}

	public void setPosition(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// one game tick: the previous position is remembered, then the entity moves by its motion
	public void tick() {
		prevX = x;
		prevY = y;
		prevZ = z;
		prevYaw = yaw;
		prevPitch = pitch;
		setPosition(x + motionX, y + motionY, z + motionZ);
		if (motionY < 0) {
			fallDistance -= motionY;
		}
		ticks++;
	}

	public double distanceTo(double x, double y, double z) {
		double dx = this.x - x, dy = this.y - y, dz = this.z - z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static class Living extends GameEntity {
		public float health = 20.0F, maxHealth = 20.0F;
		public final Map<Potions.Effect, EffectInstance> effects = new HashMap<>();

		public Living(String name, double x, double y, double z) {
			super(name, x, y, z);
		}

		@Override
		public void tick() {
			super.tick();
			effects.values().removeIf(effect -> effect.tick() <= 0);
			dead = health <= 0.0F;
		}
	}

	public static class Player extends Living {
		public final PlayerInventory inventory = new PlayerInventory(36);
		public final PlayerInventory armor = new PlayerInventory(4);

		public Player(String name, double x, double y, double z) {
			super(name, x, y, z);
		}
	}

	// another player in the world, as the server shows it
	public static class Remote extends Player {
		public Remote(String name, double x, double y, double z) {
			super(name, x, y, z);
		}
	}

	// the player that the game runs for: movement input, abilities, sprint, its inventory window and hook
	public static class Local extends Player {
		public float moveForward, moveStrafe;
		public boolean flying, creative, spectator, sprinting, collided, inLiquid;
		public Hook hook;
		public final Object[] crafting = new Object[5];

		public Local(String name, double x, double y, double z) {
			super(name, x, y, z);
		}
	}

	public static class Mob extends Living {
		public Mob(String name, double x, double y, double z) {
			super(name, x, y, z);
		}
	}

	public static class Monster extends Mob {
		public Monster(String name, double x, double y, double z) {
			super(name, x, y, z);
		}
	}

	public static class Animal extends Mob {
		public Animal(String name, double x, double y, double z) {
			super(name, x, y, z);
			height = 1.3F;
			width = 0.9F;
		}
	}

	// an item stack lying in the world
	public static class Dropped extends GameEntity {
		public final Object stack;

		public Dropped(Object stack, double x, double y, double z) {
			super(((GameItem.Stack) stack).getName(), x, y, z);
			this.stack = stack;
			height = 0.25F;
			width = 0.25F;
		}
	}

	public static class Vehicle extends GameEntity {
		public Vehicle(String name, double x, double y, double z) {
			super(name, x, y, z);
			height = 0.6F;
			width = 1.0F;
		}
	}

	public static class Chest extends GameEntity {
		public Chest(double x, double y, double z) {
			super("chest", x, y, z);
			height = 1.0F;
			width = 1.0F;
		}
	}

	// a cast fishing line's float: it falls to the water and may catch an entity
	public static class Hook extends GameEntity {
		public final Local owner;
		public GameEntity caught;

		public Hook(Local owner) {
			super("hook", owner.x, owner.y + 1.5, owner.z);
			this.owner = owner;
			height = 0.25F;
			width = 0.25F;
		}
	}
}
