package app.linkage;

import org.lwjgl.opengl.GL11;

// The GUI's drawing state: the GL colour cleared to plain white and blending on while active, and the
// module browser's tab.
public class GuiState {
	public static final GuiState current = new GuiState();
	// the category the module browser shows
	Category activeTab = Category.ALL;

	public Category getActiveTab() {
		return activeTab;
	}

	public void clear() {
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
	}

	public void setActive(boolean active) {
		if (active) {
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GL11.glDisable(GL11.GL_BLEND);
		}
	}
}
