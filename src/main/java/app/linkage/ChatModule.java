package app.linkage;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

public class ChatModule extends Module3 {
	// the theme: the colour the theme window tints the windows in, and the HUD's highlight
	public final ColorSetting colorSetting = ColorSetting.ofColor(this, "Theme colour", new Color(90, 140, 255));
	public final Palette palette = new Palette();
	// what the player list HUD shows above its names
	public final BooleanSetting showHealth = BooleanSetting.createSimple(this, "Health", true);
	public final BooleanSetting showArmor = BooleanSetting.createSimple(this, "Armour", true);
	public final BooleanSetting showFood = BooleanSetting.createSimple(this, "Food", true);
	public final BooleanSetting showEffects = BooleanSetting.createSimple(this, "Effects", true);
	// the saved hotbars show in the click GUI
	public final BooleanSetting setting = BooleanSetting.createSimple(this, "Saved hotbars", true);
	// the theme window's reload button
	public final LabelPanel label = new LabelPanel("", true);

	public ChatModule() {
		super("ChatModule", -1, Category.MISC);
		addSettings(colorSetting, showHealth, showArmor, showFood, showEffects, setting);
	}

	// the theme settings' widgets, which the theme window shows
	public List<Element> getEntries() {
		return Arrays.asList(colorSetting.getContext(), showHealth.getContext(), showArmor.getContext(), showFood.getContext(), showEffects.getContext(), setting.getContext());
	}

	// a module that listens to the client's events from now on (TimerModule, when it is switched on): it is
	// put among the registry's enabled modules, once, which are told of every module switched on or off
	public void register(Module3 module) {
		App.instance.getRegistry().getEnabledModules().add(module);
	}

	// a player on the friends list (its entry switched on)
	public boolean isFriend(PropertyHandle player) {
		return App.instance.getWorld().isListed(player.getName());
	}

	// a player marked for the tracers' blue highlight: nothing in the client marks one
	public boolean isMarked(PropertyHandle player) {
		return false;
	}

	// friends are left out of the tracers while "friends in tracers" is off
	public boolean isExcluded(PropertyHandle player) {
		return isFriend(player) && !((BooleanSetting) App.instance.getWorld().thirdSlot).getValue();
	}

	// the colours the HUD draws its highlights in: the theme colour
	public class Palette {
		public int getHighlight() {
			return colorSetting.getColor().getRGB();
		}
	}
}
