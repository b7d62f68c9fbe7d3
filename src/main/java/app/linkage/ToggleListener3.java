/*
 * On a button-0 change, flips the toggle's checked state and copies the toggle's value to the
 * target.
 */
package app.linkage;

class ToggleListener3 implements ChangeListener {
    final ConditionChecker owner;

    ToggleListener3(final ConditionChecker owner) {
        this.owner = owner;
    }

    @Override
    public void onChange(final int mouseX, final int mouseY, final int button) {
        // Any other button is ignored.
        if (button != 0) {
            return;
        }
        this.owner.toggle.getContext().setChecked(!this.owner.toggle.getValue());
        this.owner.target.setValue(this.owner.toggle.getValue());
    }
}
