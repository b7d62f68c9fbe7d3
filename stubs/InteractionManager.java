// Stand-in for the game's interaction with the server: slot clicks in a window and using the held item act
// on the game's state and are sent as packets.
package app.linkage;

import java.util.List;

public class InteractionManager {

	// mode 0: the slot's stack and the cursor's swap (or merge, when item and damage are the same); 1: the slot's stack moves between the hotbar
	// and the rest; 2: the slot's stack and hotbar slot `button` swap; 4: the slot's stack is thrown
	public void windowClick(int windowId, int slotIndex, int button, int mode, EntityPhysicsHandle player) {
		GameEntity.Local local = (GameEntity.Local) player.getHandle();
		Object screen = GameClient.getCurrentScreen().getHandle();
		Inventory window = screen instanceof GameScreen && ((GameScreen) screen).container != null
				&& ((GameScreen) screen).container.getWindowId() == windowId ? ((GameScreen) screen).container : Inventory.of(local);
		List<InventorySlot> slots = window.getSlots();
		if (slotIndex < 0 || slotIndex >= slots.size()) {
			return;
		}
		InventorySlot slot = slots.get(slotIndex);
		GameClient.getNetworkHandler().sendPacket(new Packet(new GamePacket.WindowClick(windowId, slotIndex, button, mode)));
		if (mode == 0) {
			Object held = local.inventory.cursor;
			Object stack = slot.get();
			if (held != null && stack != null && ((GameItem.Stack) held).item == ((GameItem.Stack) stack).item
					&& ((GameItem.Stack) held).damage == ((GameItem.Stack) stack).damage) {
				GameItem.Stack into = (GameItem.Stack) stack, from = (GameItem.Stack) held;
				int moved = Math.min(from.count, into.item.maxStackSize - into.count);
				into.count += moved;
				from.count -= moved;
				local.inventory.cursor = from.count > 0 ? from : null;
			} else {
				local.inventory.cursor = stack;
				slot.set(held);
			}
		} else if (mode == 1 && slot.get() != null) {
			int from = slotIndex >= slots.size() - 9 ? slots.size() - 36 : slots.size() - 9;
			int to = slotIndex >= slots.size() - 9 ? slots.size() - 9 : slots.size();
			for (int i = from; i < to; i++) {
				if (slots.get(i).get() == null) {
					slots.get(i).set(slot.get());
					slot.set(null);
					return;
				}
			}
		} else if (mode == 2 && button >= 0 && button < 9) {
			InventorySlot hotbar = slots.get(slots.size() - 9 + button);
			Object stack = slot.get();
			slot.set(hotbar.get());
			hotbar.set(stack);
		} else if (mode == 4 && slot.get() != null) {
			GameClient.getWorld().getLoadedEntities().add(new GameEntity.Dropped(slot.get(), local.x, local.y + 1.3, local.z));
			slot.set(null);
		}
	}

	// the stack in the hotbar slot is used: a rod casts or reels in its float, soup heals, food and potions are
	// eaten or drunk, a block is placed where the player looks down at, in front of its feet, if that place is free
	public void windowClick(EntityPhysicsHandle player, int slot, ItemStack stack) {
		GameEntity.Local local = (GameEntity.Local) player.getHandle();
		GameItem.Stack used = (GameItem.Stack) stack.getHandle();
		GameClient.getNetworkHandler().sendPacket(new Packet(new GamePacket.UseItem(slot)));
		List<Object> entities = GameClient.getWorld().getLoadedEntities();
		if (used.item instanceof GameItem.FishingRod) {
			if (local.hook != null) {
				entities.remove(local.hook);
				local.hook = null;
			} else {
				local.hook = new GameEntity.Hook(local);
				local.hook.motionX = -Math.sin(Math.toRadians(local.yaw)) * 0.4;
				local.hook.motionZ = Math.cos(Math.toRadians(local.yaw)) * 0.4;
				entities.add(local.hook);
			}
			return;
		}
		if (used.item instanceof GameItem.Block) {
			int x = (int) Math.floor(local.x - Math.sin(Math.toRadians(local.yaw)));
			int y = (int) Math.floor(local.y) - 1;
			int z = (int) Math.floor(local.z + Math.cos(Math.toRadians(local.yaw)));
			World.Level level = (World.Level) GameClient.getWorld().getIdentity();
			if (local.pitch <= 45.0F || level.getBlock(x, y, z).solid) {
				return;
			}
			level.setBlock(x, y, z, ((GameItem.Block) used.item).block);
		} else if (used.item instanceof GameItem.Soup) {
			local.health = Math.min(local.maxHealth, local.health + 7.0F);
		} else if (used.item instanceof GameItem.Potion) {
			for (EffectInstance effect : used.effects) {
				local.effects.put(effect.getEffect(), effect);
			}
		} else if (!(used.item instanceof GameItem.Food)) {
			return;
		}
		if (--used.count <= 0) {
			local.inventory.getItems()[slot] = null;
		}
	}
}
