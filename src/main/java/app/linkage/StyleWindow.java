package app.linkage;

import java.awt.Color;
import java.awt.Insets;

// The HUD style window: the colour the info box draws its text in and the opacity of its background.
public class StyleWindow extends FloatingWindow {
	private final ColorSetting textColor = ColorSetting.ofColor(this, "Text colour", Color.WHITE);
	private final DoubleSetting backgroundAlpha = DoubleSetting.create(this, "Background", "Background", "Opacity of the HUD background", 0.0D, 120.0D, 255.0D, 1.0D);

	public StyleWindow() {
		super("HUD style", false);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 2, 0, 2)));
		textColor.getContext().setWidth(80.0D);
		backgroundAlpha.getContext().setWidth(80.0D);
		addContent(textColor.getContext());
		addContent(backgroundAlpha.getContext());
		setWidth(84.0D);
		setHeight(20.0D);
	}

	// the picker holds a hue only: at its start the text is white, as the window begins; elsewhere it is that hue
	public Color getColor() {
		return textColor.getValue() == 0.0D ? Color.WHITE : textColor.getColor();
	}

	public int getAlpha() {
		return backgroundAlpha.getValue().intValue();
	}
}
