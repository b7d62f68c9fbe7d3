package app.linkage;

import java.util.List;

/** An element that holds child elements and places them with its layout. */
public interface Container6 extends Element {

	List<Element> getChildren();

	List<Element> getVisibleChildren();

	Element addChild(Element child);

	void removeChild(Element child);

	void setLayout(Layout layout);
}
