package app.linkage;

import java.util.ArrayList;
import java.util.List;

// An entry of the player list HUD: another player in the world, with the distance to the local player.
public class Player {
	private final PropertyHandle entity;

	public Player(PropertyHandle entity) {
		this.entity = entity;
	}

	// the other players in the stand-in game's world
	public static List<Player> all() {
		List<Player> players = new ArrayList<>();
		EntityPhysicsHandle self = GameClient.getPlayer();
		for (Object o : GameClient.getWorld().getLoadedEntities()) {
			PropertyHandle entity = new PropertyHandle(o);
			if (entity.isInstance(Items.PLAYER) && !entity.equals(self)) {
				players.add(new Player(entity));
			}
		}
		return players;
	}

	public String getName() {
		return entity.getName();
	}

	// the distance in whole blocks, shown before the name
	public String getPrefix() {
		return (int) getDistance() + " ";
	}

	public double getDistance() {
		EntityPhysicsHandle self = GameClient.getPlayer();
		return entity.distanceTo(self.getX(), self.getY(), self.getZ());
	}

	public boolean isRendered() {
		return entity.isAlive() && !entity.isInvisible();
	}

	// green when near, turning red with distance (64 blocks and more)
	public int getColor() {
		float far = (float) Math.min(getDistance() / 64.0D, 1.0D);
		return java.awt.Color.HSBtoRGB(0.33F * (1.0F - far), 0.8F, 1.0F) & 0xFFFFFF;
	}

	public Team getTeam() {
		return new Team(getName());
	}

	// the team a player is in: made from the name's first letter
	public static class Team {
		private final String name;

		Team(String name) {
			this.name = name;
		}

		public int getRgb() {
			return java.awt.Color.HSBtoRGB((name.isEmpty() ? 0 : Character.toLowerCase(name.charAt(0)) % 8) / 8.0F, 0.7F, 1.0F) & 0xFFFFFF;
		}
	}
}
