package app.linkage;

/**
 * A setting switch that follows another: a click on the toggle's row sets the target to the toggle's value.
 * FORMAT_CODE starts a colour code in the game's text.
 */
class ConditionChecker {
	static final String FORMAT_CODE = "\u00a7";
	final BooleanSetting toggle;
	final BooleanSetting target;

	ConditionChecker(BooleanSetting toggle, BooleanSetting target) {
		this.toggle = toggle;
		this.target = target;
	}
}
