package app.linkage;

/** Something shown under a title. */
public interface Nameable {

	String getTitle();
}
