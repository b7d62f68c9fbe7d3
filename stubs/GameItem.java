// Stand-in for the game: its item types (numbered in one registry) and item stacks, plain state. The kinds
// are the classes that the class tables (TypeConstants, Items) name.
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class GameItem {

	private static final List<GameItem> registry = new ArrayList<>();

	public static final GameItem STONE = new Block("stone", GameBlock.STONE);
	public static final GameItem DIRT = new Block("dirt", GameBlock.DIRT);
	public static final GameItem STONE_SWORD = new Sword("stone sword", 5.0F, 131);
	public static final GameItem DIAMOND_SWORD = new Sword("diamond sword", 7.0F, 1561);
	public static final GameItem AXE = new Axe("axe", 4.0F, 250);
	public static final GameItem PICKAXE = new Pickaxe("pickaxe", 6.0F, 250);
	public static final GameItem BOW = new Bow("bow");
	public static final GameItem FISHING_ROD = new FishingRod("fishing rod");
	public static final GameItem BREAD = new Food("bread", 5);
	public static final GameItem SOUP = new Soup("soup");
	public static final GameItem POTION = new Potion("potion");
	public static final GameItem GEM = new Loot("gem");
	// armour of two materials (0 leather, 1 chain), helmet first
	public static final GameItem[] LEATHER_ARMOR = {new Armor("leather helmet", 0, 0), new Armor("leather chestplate", 1, 0),
			new Armor("leather leggings", 2, 0), new Armor("leather boots", 3, 0)};
	public static final GameItem[] CHAIN_ARMOR = {new Armor("chain helmet", 0, 1), new Armor("chain chestplate", 1, 1),
			new Armor("chain leggings", 2, 1), new Armor("chain boots", 3, 1)};

	public final int id;
	public final String name;
	public final int maxStackSize;
	public float attackDamage = 1.0F, digSpeed = 1.0F;
	public int foodValue, maxDamage, armorMaterial, armorType;

	public GameItem(String name, int maxStackSize) {
		this.name = name;
		this.maxStackSize = maxStackSize;
		this.id = registry.size() + 1;
		registry.add(this);
	}

	// the item type with this number, null for none (0 is no item)
	public static GameItem byId(int id) {
		return id >= 1 && id <= registry.size() ? registry.get(id - 1) : null;
	}

	// the item type of this name, null for none
	public static GameItem byName(String name) {
		for (GameItem item : registry) {
			if (item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	public static class Block extends GameItem {
		public final GameBlock block;

		public Block(String name, GameBlock block) {
			super(name, 64);
			this.block = block;
		}
	}

	public static class Sword extends GameItem {
		public Sword(String name, float attackDamage, int maxDamage) {
			super(name, 1);
			this.attackDamage = attackDamage;
			this.maxDamage = maxDamage;
		}
	}

	public static class Axe extends GameItem {
		public Axe(String name, float attackDamage, int maxDamage) {
			super(name, 1);
			this.attackDamage = attackDamage;
			this.digSpeed = 4.0F;
			this.maxDamage = maxDamage;
		}
	}

	public static class Pickaxe extends GameItem {
		public Pickaxe(String name, float digSpeed, int maxDamage) {
			super(name, 1);
			this.attackDamage = 3.0F;
			this.digSpeed = digSpeed;
			this.maxDamage = maxDamage;
		}
	}

	public static class Bow extends GameItem {
		public Bow(String name) {
			super(name, 1);
		}
	}

	public static class FishingRod extends GameItem {
		public FishingRod(String name) {
			super(name, 1);
		}
	}

	public static class Food extends GameItem {
		public Food(String name, int foodValue) {
			super(name, 64);
			this.foodValue = foodValue;
		}
	}

	// eaten at once, it heals
	public static class Soup extends GameItem {
		public Soup(String name) {
			super(name, 1);
		}
	}

	// its stack carries the effects it gives
	public static class Potion extends GameItem {
		public Potion(String name) {
			super(name, 1);
		}
	}

	public static class Loot extends GameItem {
		public Loot(String name) {
			super(name, 64);
		}
	}

	// armorType 0 helmet to 3 boots; armorMaterial 0 leather, 1 chain, 2 iron, 3 gold, 4 diamond
	public static class Armor extends GameItem {
		public Armor(String name, int armorType, int armorMaterial) {
			super(name, 1);
			this.armorType = armorType;
			this.armorMaterial = armorMaterial;
			this.maxDamage = 100 + 100 * armorMaterial;
		}
	}

	// a stack of one item type: its count, its damage value (a potion's kind: 16384 for splash), its tag, its
	// own name if renamed, and a potion's effects
	public static class Stack {
		public final GameItem item;
		public int count;
		public int damage;
		public String tag;
		public String customName;
		public final List<EffectInstance> effects = new ArrayList<>();

		public Stack(GameItem item, int count) {
			this.item = item;
			this.count = count;
		}

		public String getName() {
			return customName != null ? customName : item.name;
		}
	}
}
