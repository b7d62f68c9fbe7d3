/*
 * A panel that shows one item's icon, with the item's name as its tooltip. It keeps three fields
 * in step: the handle, its integer id and an optional icon stack, which exists only when the
 * handle reports a stack. Each setter rebuilds all three. toItemStack and fromItemStack turn the
 * slot into an Item and back, carrying the id and the icon's tag.
 */
package app.linkage;

import static org.lwjgl.opengl.GL11.*;

public class ItemSlot extends LabelPanel
{
	private BaseHandle item;
	private int itemId;
	/**
	 * Render scale for the icon. Draw divides the position by it, so the icon stays 3 units inside
	 * the panel: with scale 2 and x 100, (int)(103 * 0.5) = 51, which scales back to 102.
	 */
	private float scale = 1.0F;
	private ItemStack icon;

	public ItemSlot(int itemId, boolean flag)
	{
		super(flag);
		this.setItemId(itemId);
	}

	@Override
	public void draw(boolean hud)
	{
		super.draw(hud);
		String s;
		if (icon == null || !icon.isPresent())
		{
			s = "";
		}
		else
		{
			s = icon.getName();
			glPushMatrix();
			RenderHandle render = GameClient.getRenderHandle();
			// The render direction is saved, set to 150 while the icon draws, then restored.
			final float zLevel = render.getDirection();

			render.setDirection(150.0F);
			GlState.resetState();
			GlState.prepareItemState();
			double f = 1.0F / scale;
			glScaled(scale, scale, scale);
			render.renderItem(GameClient.getFontRenderer(), GameClient.getTextureManager(), icon, (int) ((getX() + 3) * f), (int) ((getY() + 3) * f));
			glScaled(f, f, f);
			GlState.resetState();
			render.setDirection(zLevel);

			glPopMatrix();
		}
		// The tooltip is reset on every draw and is empty whenever there is no present icon.
		this.setTooltipText(s);
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}

	public void setItemId(int id)
	{
		this.itemId = id;
		this.item = BaseHandle.fromIndex(id);
		// Without a stack the icon is null, so draw shows no icon and gives an empty tooltip.
		if (this.item.hasStack())
		{
			this.icon = ItemStack.of(this.item);
		}
		else
		{
			this.icon = null;
		}
	}

	public void setItem(BaseHandle item)
	{
		this.itemId = item.indexOfSelf();
		this.item = item;
		if(item != null && item.hasStack()) {
			this.icon = ItemStack.of(this.item);
		} else {
			this.icon = null;
		}
	}

	public void setIcon(ItemStack icon)
	{
		this.item = icon.getItem();
		this.itemId = this.item.indexOfSelf();
		this.icon = icon;
	}

	public void clear()
	{
		this.item = null;
		this.itemId = 0;
		this.icon = null;
	}

	public ItemStack getIcon()
	{
		return this.icon;
	}

	public BaseHandle getItem()
	{
		return this.item;
	}

	public Item toItemStack()
	{
		Item installedItem2 = new Item(this.itemId);
		if (this.icon != null)
		{
			// The tag is copied only when an icon exists; otherwise the Item carries just the id.
			installedItem2.setTag(this.icon.getTag());
		}
		return installedItem2;
	}

	public ItemSlot fromItemStack(Item dataslot)
	{
		this.itemId = dataslot.getId();
		this.item = BaseHandle.fromIndex(this.itemId);
		if (this.item.hasStack())
		{
			this.icon = ItemStack.of(this.item);
			// The tag is put on a fresh stack; when the handle has no stack, the tag is dropped.
			this.icon.setTag(dataslot.getTag());
		}
		else
		{
			this.icon = null;
		}
		return this;
	}
}
