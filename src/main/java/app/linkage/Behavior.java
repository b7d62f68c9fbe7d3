package app.linkage;

import java.util.List;

/**
 * Ticks with a tree setting's widget: shows each child setting's widget while the setting is
 * expanded (a switch that is on) and lets the child be shown, and hides it otherwise.
 */
class Behavior implements Listener2 {

	@Override
	public void handle(Element element) {
		ConfigEntry entry = element.getConfigEntry();
		if (!(entry instanceof TreeNode)) return;
		TreeNode node = (TreeNode) entry;
		for (ConfigEntry child : (List<ConfigEntry>) node.getChildren()) {
			child.getContext().setVisible(element.isVisible() && node.isExpanded() && node.canContain(child));
		}
	}
}
