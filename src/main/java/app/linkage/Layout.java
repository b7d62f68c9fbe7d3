package app.linkage;

/** Places the children of the container it is attached to. */
public interface Layout {

	void setContainer(Container6 container);

	void layout();
}
