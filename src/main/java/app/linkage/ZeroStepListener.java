package app.linkage;

class ZeroStepListener implements ChangeListener
{
    final ToggleButton owner;

    ZeroStepListener(final ToggleButton owner)
    {
        this.owner = owner;
    }

    @Override
    public void onChange(final int aRemainder, final int anOffset, final int aPeriod)
    {
        if (aPeriod == 0)
        {
            owner.toggle();
        }
    }
}
