package app.linkage;

/**
 * Cancels matching packets while the player is in game, standing still and flying or in liquid.
 */
public class PacketFilterModule extends Module3 {
	
	private boolean cancelled;
	
	public PacketFilterModule() {
		super(Strings.get(2236), 0xFFFFFF00, Category.DEFAULT, Strings.get(2237));
	}

	public boolean isExempt() {
		return true;
	}
	
	public void onPacket(PacketEvent event) {
		// reset when the conditions for cancelling do not hold
		EntityPhysicsHandle player = GameClient.getPlayer();
		if (!player.isInGame() || player.getNearbyEntities().isEmpty() || 
				hasMotion(player) || (!player.isFlying() && !player.isInLiquid())) {
			cancelled = false;
			return;
		}
		// cancel packets that match the target
		if (event.getPacket().isInstance(Items.TARGET_ITEM)) {
			cancelled = true;
			event.setCancelled(true);
		}
	}
	
	/**
	 * Returns whether the player has motion
	 * @param player Local Player
	 * @return boolean
	 */
	private boolean hasMotion(EntityPhysicsHandle player) {
		return player.getMotionX() != 0.0 || player.getMotionZ() != 0.0;
	}
	
	@Override
	public int getColor() {
		return cancelled ? 0xFFFFFF00 : ColorUtil.withAlpha(160);
	}
	
}
