package app.linkage;

import java.util.List;

/**
 * A setting whose value is a list of items (entries or toggles), edited in its own screen: the
 * screen's list editor adds items and shows them in the scroll pane handed over by setOwner.
 */
public abstract class Container5<T> extends ConfigEntry<List<T>, Screen> {

	public Container5(Object parent, String name, Screen context) {
		super(parent, name, context);
		// the setting's row, as high as the other settings' rows
		context.setHeight(10.0D);
	}

	public abstract List<T> getItems();

	public abstract void replaceItems(List<T> items);

	public abstract T addItem(T item);

	public abstract void setOwner(ScrollPane owner);

	@Override
	public List<T> getValue() {
		return getItems();
	}

	@Override
	public void setValue(List<T> items) {
		replaceItems(items);
	}
}
