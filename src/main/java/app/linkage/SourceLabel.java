package app.linkage;

// Shows what the sessions loader is doing: the file it reads and how many records it found.
public class SourceLabel extends TextLabel2 {

	public SourceLabel() {
		super("", Font2.DEFAULT, 0.75D);
	}
}
