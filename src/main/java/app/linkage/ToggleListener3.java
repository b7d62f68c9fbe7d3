package app.linkage;

class ToggleListener3 implements ChangeListener {
    final ConditionChecker owner;

    ToggleListener3(final ConditionChecker owner) {
        this.owner = owner;
    }

    @Override
    public void onChange(final int display, final int n, final int state) {
        if (state != 0) {
            return;
        }
        ((ScaledPanel) this.owner.toggle.getWidget()).setActive(!this.owner.toggle.getValue());
        this.owner.target.setValue(this.owner.toggle.getValue());
    }
}
