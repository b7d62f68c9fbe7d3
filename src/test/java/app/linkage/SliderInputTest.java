package app.linkage;

import static app.linkage.RenderScene.mouseAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

// A number setting's slider and a range setting's two-knob slider: a click and drag sets the value from the
// mouse, the arrow keys move it by a step, ten with Ctrl and a fine step with Shift.
class SliderInputTest {

	@BeforeAll
	static void window() {
		RenderScene.start();
	}

	@AfterEach
	void release() throws Exception {
		hold(Keyboard.KEY_LCONTROL, false);
		hold(Keyboard.KEY_LSHIFT, false);
		button(false);
	}

	// the physical key and button state that LWJGL's Keyboard.isKeyDown and Mouse.isButtonDown read
	private static void hold(int key, boolean down) throws Exception {
		Field field = Keyboard.class.getDeclaredField("keyDownBuffer");
		field.setAccessible(true);
		((ByteBuffer) field.get(null)).put(key, (byte) (down ? 1 : 0));
	}

	private static void button(boolean down) throws Exception {
		Field field = Mouse.class.getDeclaredField("buttons");
		field.setAccessible(true);
		((ByteBuffer) field.get(null)).put(0, (byte) (down ? 1 : 0));
	}

	private static NumberSlider numberSlider() {
		DoubleSetting setting = DoubleSetting.create(null, "Range", "0.0", "", 0.0, 2.0, 10.0, 0.1);
		NumberSlider slider = setting.getContext();
		slider.setX(10);
		slider.setY(10);
		slider.setWidth(100);
		slider.update();
		return slider;
	}

	@Test
	void aNumberSliderFollowsTheDraggedMouse() throws Exception {
		NumberSlider slider = numberSlider();
		Widget bar = (Widget) slider.getChildren().get(1);
		double y = bar.getY() + 1;

		button(true);
		mouseAt(60, y);
		assertTrue(slider.onMouseClicked(60, (int) y, 0));
		slider.update();
		// the bar starts half a unit left of the widget and is 99 wide: (60 - 9.5) / 99 of 10, in steps of 0.1
		assertEquals(5.1, slider.getValue(), 1e-9);

		button(false);
		mouseAt(100, y);
		slider.update();
		assertEquals(5.1, slider.getValue(), 1e-9);
	}

	// the knob is an icon (the blank default one, in the knob's colour): it stands out above the bar
	@Test
	void aNumberSliderDrawsItsKnobAboveTheBar() {
		NumberSlider slider = numberSlider();
		Widget bar = (Widget) slider.getChildren().get(1);
		GuiWindows.frame();
		ByteBuffer before = row(bar.getY() + 1);
		slider.draw(true);
		assertNotEquals(before, row(bar.getY() + 1));
	}

	private static ByteBuffer row(double y) {
		int scale = RectRenderer.getScale();
		ByteBuffer pixels = BufferUtils.createByteBuffer(Display.getWidth() * 3);
		GL11.glReadPixels(0, Display.getHeight() - 1 - (int) (y * scale), Display.getWidth(), 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
		return pixels;
	}

	@Test
	void arrowKeysMoveANumberSliderBySteps() throws Exception {
		NumberSlider slider = numberSlider();
		Widget bar = (Widget) slider.getChildren().get(1);
		mouseAt(20, bar.getY() + 1);
		slider.onMouseClicked(20, (int) bar.getY() + 1, 0);
		slider.setValue(5.0);

		assertTrue(slider.onKeyTyped((char) 0, Keyboard.KEY_RIGHT));
		assertEquals(6.0, slider.getValue(), 1e-9);
		hold(Keyboard.KEY_LSHIFT, true);
		slider.onKeyTyped((char) 0, Keyboard.KEY_LEFT);
		assertEquals(5.9, slider.getValue(), 1e-9);
		hold(Keyboard.KEY_LSHIFT, false);
		hold(Keyboard.KEY_LCONTROL, true);
		slider.onKeyTyped((char) 0, Keyboard.KEY_RIGHT);
		assertEquals(10.0, slider.getValue(), 1e-9);

		// a click off the slider takes the keys away
		mouseAt(200, 200);
		slider.onMouseClicked(200, 200, 0);
		assertFalse(slider.onKeyTyped((char) 0, Keyboard.KEY_LEFT));
		assertEquals(10.0, slider.getValue(), 1e-9);
	}

	@Test
	void aRangeSliderDragsAndStepsTheKnobNearestTheClick() throws Exception {
		RangeOption option = RangeOption.create(null, "Range", "0", "", 0.0, 20.0, 80.0, 100.0, 1.0);
		Slider slider = option.getContext();
		slider.setX(10);
		slider.setY(10);
		slider.setWidth(100);
		slider.update();
		Slider bar = (Slider) slider.getChildren().get(1);
		double y = bar.getY() + 1;

		// left of the middle between the knobs (50): the low knob
		button(true);
		mouseAt(40, y);
		assertTrue(slider.onMouseClicked(40, (int) y, 0));
		slider.update();
		// (40 - 1 - 9.5) / 99 of 100, in whole steps
		assertEquals(30.0, slider.getLowValue(), 1e-9);
		assertEquals(80.0, slider.getHighValue(), 1e-9);
		button(false);

		slider.onKeyTyped((char) 0, Keyboard.KEY_LEFT);
		assertEquals(29.0, slider.getLowValue(), 1e-9);
		hold(Keyboard.KEY_LCONTROL, true);
		slider.onKeyTyped((char) 0, Keyboard.KEY_LEFT);
		assertEquals(19.0, slider.getLowValue(), 1e-9);
		hold(Keyboard.KEY_LCONTROL, false);

		// right of the middle: the high knob
		button(true);
		mouseAt(100, y);
		slider.onMouseClicked(100, (int) y, 0);
		button(false);
		hold(Keyboard.KEY_LSHIFT, true);
		slider.onKeyTyped((char) 0, Keyboard.KEY_RIGHT);
		assertEquals(81.0, slider.getHighValue(), 1e-9);
		assertEquals(19.0, slider.getLowValue(), 1e-9);
	}
}
