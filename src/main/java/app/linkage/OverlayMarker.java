package app.linkage;

import java.awt.Color;

// A row of the block-search editor: the entry's block name in its colour and a button that removes the
// entry from the editor and from the tracer overlay.
public class OverlayMarker {
	private final Container host;
	private final ChatLine line;

	public OverlayMarker(Container host, ChatLine line) {
		this.host = host;
		this.line = line;
		LabelPanel name = new LabelPanel(line.getText(), false);
		name.getLabel().setColor(new Color(line.getColor()));
		name.setHeight(12.0D);
		name.setWidth(62.0D);
		LabelPanel remove = new LabelPanel("x", true);
		remove.setHeight(12.0D);
		remove.setWidth(12.0D);
		remove.setAction((mouseX, mouseY, button) -> {
			if (button == 0) {
				remove();
			}
		});
		host.addChild(name);
		host.addChild(remove);
	}

	public Container getHost() {
		return host;
	}

	void remove() {
		App.instance.getRegistry().getModule(TracerOverlay.class).removeEntity(line);
		for (FloatingWindow window : Client2.getWindows()) {
			if (window instanceof ChatOverlay) {
				((ChatOverlay) window).removeEntry(this);
			}
		}
	}
}
