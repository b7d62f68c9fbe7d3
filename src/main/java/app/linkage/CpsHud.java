package app.linkage;

import java.util.ArrayDeque;
import java.util.Deque;

// The click counter HUD: the clicks that AutoClicker reports, counted over the last second.
public class CpsHud extends FloatingWindow2 {
	private final Deque<Long> clicks = new ArrayDeque<>();

	public CpsHud() {
		super("CPS", 40.0D, 16.0D);
	}

	public synchronized void registerClick(long time) {
		clicks.addLast(time);
	}

	public synchronized int getClicks(long now) {
		while (!clicks.isEmpty() && clicks.peekFirst() <= now - 1000L) {
			clicks.removeFirst();
		}
		return clicks.size();
	}

	@Override
	public void draw(boolean hud) {
		String text = getClicks(System.currentTimeMillis()) + " CPS";
		FontRenderer renderer = getRenderer();
		renderer.drawString(text, getX() + getWidth() / 2.0D - renderer.getStringWidth(text) / 2.0D, getY() + 4.0D, -1);
		super.draw(hud);
	}
}
