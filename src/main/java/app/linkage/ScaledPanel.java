/*
 * A one-row control that pairs a dropdown toggle with a small label. The dropdown keeps a fixed
 * width, and the label takes the remaining width. The checked state and toggling are passed
 * straight to the dropdown. A click on the row outside the dropdown fires the dropdown's
 * listeners, as if the toggle had been used. A static boolean flag with accessors is shared by
 * every instance.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;

public class ScaledPanel extends Widget implements Toggleable3
{
	private final AnimatedDropdown dropdown;
	private final TextLabel2 label;
	/**
	 * Width reserved for the dropdown. setWidth gives the label whatever is left.
	 */
	private double offset;
	private static boolean flag;

	static
	{
		if (getFlag())
		{
			setFlag(true);
		}
	}

	public ScaledPanel(String label, double offset)
	{
		// Offset is set after the delegated constructor, replacing the new dropdown's own width.
		this(label, new AnimatedDropdown());
		this.offset = offset;
		this.dropdown.setWidth(offset);
	}

	public ScaledPanel(String label, AnimatedDropdown holder)
	{
		this.offset = holder.getWidth();
		setLayout(new GridLayout(1, 0, 1, 2, new Insets(0, 0, 0, 0)));
		this.label = new TextLabel2(label, Font2.SMALL, 0.75, false);

		this.dropdown = holder;
		holder.setScale(0.5d);
		addChild(holder);
		addChild(this.label);
	}

	@Override
	public void setColor(Color color)
	{
		super.setColor(color);
		this.dropdown.setColor(color);
	}

	@Override
	public void setWidth(double x)
	{
		super.setWidth(x);
		// With width 100, offset 20 and a horizontal gap of 1, the label gets 79.
		label.setWidth(x - offset - ((GridLayout) getLayout()).getHorizontalGap());
		dropdown.setWidth(offset);
	}

	@Override
	public void setHeight(double y)
	{
		super.setHeight(y);
		dropdown.setHeight(y);
		label.setHeight(y);
	}

	@Override
	public boolean onMouseClicked(int x, int y, int button)
	{
		// A highlighted panel returns false without passing the click to the superclass.
		if (isHighlighted())
		{
			return false;
		}

		// Clicks over the row but not over the dropdown notify the dropdown's listeners and then
		// call refreshKey. Every non-highlighted click still reaches the superclass.
		if (isMouseOver() && !dropdown.isMouseOver())
		{
			for (ChangeListener l : dropdown.getListeners()) l.onChange(x, y, button);
			refreshKey();
		}
		return super.onMouseClicked(x, y, button);
	}

	@Override
	public void toggle()
	{
		dropdown.toggle();
	}

	@Override
	public boolean isChecked()
	{
		return dropdown.isChecked();
	}

	@Override
	public void setChecked(boolean newState)
	{
		dropdown.setChecked(newState);
	}

	public AnimatedDropdown getDropdown()
	{
		return dropdown;
	}

	public TextLabel2 getLabel()
	{
		return label;
	}

	public static void setFlag(boolean value)
	{
		flag = value;
	}

	public static boolean getFlag()
	{
		return flag;
	}

	public static boolean isFlagUnset()
	{
		// The result is true exactly when the flag is false.
		boolean value = getFlag();
		try
		{
			if (!value)
			{
				return true;
			}
			return false;
		}
		catch (GuardException e)
		{
			throw passThrough(e);
		}
	}

	private static GuardException passThrough(GuardException e)
	{
		return e;
	}
}
