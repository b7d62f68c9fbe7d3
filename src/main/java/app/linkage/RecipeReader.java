package app.linkage;

/**
 * Reads an armour item: the set it belongs to (its material) and the piece it is (0 helmet to 3 boots).
 */
public class RecipeReader {
	private final BaseHandle item;

	public RecipeReader(BaseHandle item) {
		this.item = item;
	}

	public ConstantRef getKind() {
		return ConstantRef.of(item.getArmorMaterial());
	}

	public int getIndex() {
		return item.getArmorType();
	}
}
