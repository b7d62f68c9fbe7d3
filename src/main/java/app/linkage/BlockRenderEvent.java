/*
 * Carries one block-render moment (renderer handle, entity, block, partial value and density) to
 * every enabled module in registry order, then returns what the inherited dispatch reports. All
 * modules share this one object, so a density set by one module is what later modules and dispatch
 * read.
 */
package app.linkage;

public class BlockRenderEvent extends WorldEvent {
    private RectHandle renderer;
    private PropertyHandle entity;
    private BlockInfo block;
    private double partial;
    private float density;

    public BlockRenderEvent(World world, RectHandle renderer, PropertyHandle entity, BlockInfo block, double partial, float density) {
        super(world);
        this.renderer = renderer;
        this.entity = entity;
        this.block = block;
        this.partial = partial;
        this.density = density;
    }

    public boolean fire() {
        for (Module3 module : App.instance.getRegistry().getModules()) {
            if (module.isEnabled()) {
                module.onEvent(this);
            }
        }

        // Runs only after every enabled module has seen the event, so dispatch observes any
        // density changes they made.
        return this.dispatch();
    }

    public RectHandle getRenderer() {
        return this.renderer;
    }

    public PropertyHandle getEntity() {
        return this.entity;
    }

    public BlockInfo getBlock() {
        return this.block;
    }

    public double getPartial() {
        return this.partial;
    }

    public float getDensity() {
        return this.density;
    }

    /**
     * The only mutable field; the other values stay as the constructor received them.
     */
    public void setDensity(float density) {
        this.density = density;
    }
}
