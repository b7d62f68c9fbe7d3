/*
 * A clickable widget that can fill its area with its border color, draw corner shading of a set
 * width, and darken its inset area while the mouse is over it. Its own drawing happens before the
 * superclass draw call. A text label is always built and resized with the panel, but only the text
 * constructor adds it as a child. An optional ChangeListener is kept for callers and for the
 * package-level actionOf accessor.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;

import static org.lwjgl.opengl.GL11.*;

public class LabelPanel extends Widget implements Focusable, Stylable
{
	/**
	 * The label exists in both constructors, so setWidth and setHeight can always resize it, even
	 * when it was never added.
	 */
	private final TextLabel2 label = new TextLabel2("", Font2.REGULAR, 1);
	private boolean bordered;
	private double shadow = 0;
	private ChangeListener action;

	public LabelPanel(String text, boolean bordered)
	{
		this.bordered = bordered;
		this.setLayout(new GridLayout(0, 0, 1, 1, new Insets(0, 0, 0, 0)));
		this.addHandler(null, new ClickHandler(this));
		this.label.setText(text);
		this.addChild(this.label);
		this.label.setEnabled2(false);
	}

	public LabelPanel(boolean bordered)
	{
		this.bordered = bordered;
		this.setLayout(new GridLayout(0, 0, 1, 1, new Insets(0, 0, 0, 0)));
		this.addHandler(null, new ClickHandler(this));
	}

	@Override
	public void setWidth(double x)
	{
		super.setWidth(x);
		this.label.setWidth(this.getWidth());
	}

	@Override
	public void setHeight(double y)
	{
		super.setHeight(y);
		this.label.setHeight(this.getHeight());
	}

	@Override
	public void draw(boolean hud)
	{
		if (this.isVisible())
		{
			// The blend state is recorded so blending is turned back off only if it was off
			// before. Blending is needed for the alpha-100 hover shade.
			boolean prevState = glIsEnabled(GL_BLEND);
			if (!prevState)
			{
				glEnable(GL_BLEND);
			}
			// Textures stay off for the flat fills and are turned back on unconditionally
			// afterwards.
			glDisable(GL_TEXTURE_2D);
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

			if (this.bordered)
			{
				RectRenderer.fillRect(this.getBorderColor(), this);
			}
			if (shadow > 0)
			{
				// The hover color is used when one is set; otherwise the border color is used.
				RectRenderer.drawCorners(this.getHoverColor() != null ? this.getHoverColor() : this.getBorderColor(), shadow, this, new Integer[] {4});
			}

			if (this.isMouseOver())
			{
				// The quad is inset by the shade width on every side. With x 10, width 50 and
				// shade 2, it spans x 12 to 58.
				RectRenderer.drawQuad(new Color(0, 0, 0, 100), this.getX() + shadow, this.getY() + this.getHeight() - shadow, this.getX() + this.getWidth() - shadow, this.getY() + this.getHeight() - shadow, this.getX() + this.getWidth() - shadow, this.getY() + shadow, this.getX() + shadow, this.getY() + shadow);
			}

			glEnable(GL_TEXTURE_2D);
			if (!prevState)
			{
				glDisable(GL_BLEND);
			}
		}
		// This runs whether or not the panel is visible; only the panel's own fills depend on
		// visibility.
		super.draw(hud);
	}

	public ChangeListener getAction()
	{
		return action;
	}

	public void setAction(ChangeListener action)
	{
		this.action = action;
	}

	@Override
	public double getScale()
	{
		// The scale property is the corner shade width; zero turns the corners off.
		return shadow;
	}

	@Override
	public void setScale(double d)
	{
		shadow = d;
	}

	public TextLabel2 getLabel()
	{
		return this.label;
	}

	public boolean isBordered()
	{
		return this.bordered;
	}

	public void setBordered(boolean flag)
	{
		this.bordered = flag;
	}

	static ChangeListener actionOf(LabelPanel panel)
	{
		return panel.action;
	}
}
