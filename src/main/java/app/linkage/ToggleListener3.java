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
        this.owner.toggle.getContext().setChecked(!this.owner.toggle.getKey());
        this.owner.target.setKey(this.owner.toggle.getKey());
    }
}
