package app.linkage;

class FocusableButton extends app.linkage.Button {
    final LabelPanel target;
    final ScenePanel panel;

    FocusableButton(ScenePanel panel1, int n, LabelPanel target1) {
        super(n);
        panel = panel1;
        target = target1;
    }

    @Override
    public boolean onKeyTyped(char key, int code) {
        if (isFocused() && code == 28/* enter */) {
            target.getAction().onChange(0, 0, 0);
            return true;
        }
        return super.onKeyTyped(key, code);
    }
}
