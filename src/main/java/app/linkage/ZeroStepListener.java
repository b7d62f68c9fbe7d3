/*
 * Toggles the owner button whenever a change arrives with button code 0; coordinates and other
 * button codes are ignored.
 */
package app.linkage;

class ZeroStepListener implements ChangeListener
{
    final ToggleButton owner;

    ZeroStepListener(final ToggleButton owner)
    {
        this.owner = owner;
    }

    @Override
    public void onChange(final int mouseX, final int mouseY, final int button)
    {
        if (button == 0)
        {
            owner.toggle();
        }
    }
}
