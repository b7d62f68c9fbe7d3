package app.linkage;

import java.awt.Color;

/** Keeps a list setting's marker in the accent colour while its list editor is open beside it. */
class UpdateListener implements Listener2 {
	final Screen screen;

	UpdateListener(Screen screen) {
		this.screen = screen;
	}

	@Override
	public void handle(Element element) {
		ContentPanel editor = Screen.listenerOf(screen);
		boolean open = editor != null && editor.getParent() != null && editor.isShowing()
				&& editor.getParent().getChildren().contains(editor);
		Screen.canvasOf(screen).setColor(open ? new Color(ColorUtil.getAccentColor()) : Color.WHITE);
	}
}
