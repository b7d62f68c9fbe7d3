package app.linkage;

public class AutoClicker extends Module3 {

    public AutoClicker() {
        super(Strings.get(295), 0, 0, Category.MISC, null);
    }

    @Override
    public void onLoad() {
        disable();
    }

    public CpsHud findAutoModule() {
        for (FloatingWindow mod : Client2.getWindows())
            if (mod instanceof CpsHud) return (CpsHud) mod;
        return null;
    }

    public void onMouseEvent(MouseClickEvent e) {
        CpsHud accurateClicksPer = findAutoModule();

        if (accurateClicksPer == null)
            return;

        // mouse buttons are reported with an offset of 100 from the bound key code
        int finButton = GameClient.getSettings().getAttackKey().getKeyCode();
        if (e.getButtonState() && e.getButton() == finButton+100)
            accurateClicksPer.registerClick(System.currentTimeMillis());
    }
}
