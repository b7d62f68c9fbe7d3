package app.linkage;

import java.awt.Insets;

/**
 * A module's row in the click GUI: its title row (SettingsPanel: name and key, a click toggles the module)
 * and under it the body with the widgets of the module's settings, which folds away when collapsed.
 */
public class ModulePanel extends Container {
	private final Module3 module;
	private final SettingsPanel title;
	private final Container body;
	private boolean collapsible;

	public ModulePanel(Module3 module) {
		super(false);
		this.module = module;
		setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));
		title = new SettingsPanel(this, App.instance.getRegistry(), module);
		// the title row took this layout over as its own: the row gets a fresh one
		setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));
		// a right click on the title row folds the settings away or shows them
		title.addListener((mouseX, mouseY, button) -> {
			if (button == 1) {
				setEnabled(!isEnabled());
			}
		});
		body = new Container(false);
		body.setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 2, 0, 0)));
		super.addChild(body);
	}

	public Module3 getModule() {
		return module;
	}

	// the grid sizes the row from its parts: the width goes down to the title row and the settings
	@Override
	public void setWidth(double width) {
		super.setWidth(width);
		// the title row's lines were sized while it was 0 wide
		for (Element line : title.getChildren()) {
			line.setWidth(width - 5.0D);
		}
		title.setWidth(width);
		for (Element setting : body.getChildren()) {
			setting.setWidth(width - 2.0D);
		}
	}

	// once the title row is in, children go into the body
	@Override
	public Element addChild(Element child) {
		return body == null ? super.addChild(child) : body.addChild(child);
	}

	// the row as the registry sees it when loading the saved enabled states
	public ModulePanel getProfile() {
		return this;
	}

	// placed in its column: the module is in the click GUI
	public boolean isLoaded() {
		return getParent() != null;
	}

	public Container getContainer() {
		return body;
	}

	public Container getBody() {
		return body;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		setEnabled(collapsible);
	}

	// collapsed: the settings are hidden
	public boolean isEnabled() {
		return !body.isVisible();
	}

	public void setEnabled(boolean collapsed) {
		body.setVisible(!(collapsed && collapsible));
		refresh();
	}

	public void setExpanded(boolean expanded) {
		setEnabled(!expanded);
	}

	// lays the row out again (its size follows what is shown)
	public void refresh() {
		if (layout != null) {
			layout.layout();
		}
	}
}
