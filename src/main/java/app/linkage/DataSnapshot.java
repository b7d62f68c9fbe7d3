package app.linkage;

// Where a module row stood before a search or the module browser borrowed it: its parent and its clip
// bounds, so that it can be put back.
public class DataSnapshot {
	private final Widget widget;
	private final Container6 layout;
	private final Rect metrics;

	public DataSnapshot(Widget widget) {
		this.widget = widget;
		this.layout = widget.getParent();
		this.metrics = widget.getClipBounds();
	}

	public Container6 getLayout() {
		return layout;
	}

	public Rect getMetrics() {
		return metrics;
	}

	static Rect getScale(DataSnapshot state) {
		return state.metrics;
	}

	// the row goes back to its parent (which takes its saved children back in their order), with its clip
	// bounds; a module row's settings, which the module browser shows in its own column, go back under the row
	static void restore(DataSnapshot state) {
		if (state.layout == null) {
			return;
		}
		state.widget.setParent(state.layout);
		state.widget.setClipBounds(state.metrics);
		if (state.widget instanceof ModulePanel) {
			Container body = ((ModulePanel) state.widget).getBody();
			body.getParent().removeChild(body);
			body.setParent(state.widget);
		}
	}
}
