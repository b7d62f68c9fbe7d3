package app.linkage;

// An entry of the block search: the block's name as typed, the colour its tracers are drawn in, and the
// row that shows it in the block-search editor.
public class ChatLine {
	private static int lastId;

	private final int id = ++lastId;
	private final String text;
	private final int color;
	private OverlayMarker marker;

	public ChatLine(String text, int color) {
		this.text = text;
		this.color = color;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}

	public void setMarker(OverlayMarker marker) {
		this.marker = marker;
	}
}
