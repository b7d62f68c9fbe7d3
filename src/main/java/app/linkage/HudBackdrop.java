package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

// The keys HUD: the game's four movement keys as boxes, lit while held and fading out once let go.
public class HudBackdrop extends FloatingWindow2 {
	private final List<BlockState> keys = new ArrayList<>();

	public HudBackdrop() {
		super("Keys", 50.0D, 34.0D);
		EffectRegistry settings = GameClient.getSettings();
		keys.add(new BlockState(this, settings.getForwardKey()));
		keys.add(new BlockState(this, settings.getLeftKey()));
		keys.add(new BlockState(this, settings.getBackKey()));
		keys.add(new BlockState(this, settings.getRightKey()));
	}

	@Override
	public void draw(boolean hud) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < keys.size(); i++) {
			BlockState key = keys.get(i);
			boolean down = key.source.isKeyDown();
			if (down != key.marked) {
				key.marked = down;
				key.offset = now;
			}
			// the forward key above the middle one, the other three in a row
			double x = getX() + (i == 0 ? 17.0D : (i - 1) * 17.0D);
			double y = getY() + (i == 0 ? 0.0D : 17.0D);
			int fade = key.marked ? 200 : (int) Math.max(60, 200 - (now - key.offset) / 2);
			RectRenderer.drawRect(x, y, x + 16.0D, y + 16.0D, new Color(255, 255, 255, fade));
			String name = Keyboard.getKeyName(key.source.getKeyCode());
			getRenderer().drawString(name == null ? "" : name.substring(0, 1), x + 5.0D, y + 4.0D, Color.BLACK.getRGB());
		}
		super.draw(hud);
	}
}
