/*
 * Offers an entity and its name to every enabled module in registry order, then returns the base
 * class's fire result.
 */
package app.linkage;

public class EntityNameEvent extends BaseEvent {
    private PropertyHandle entity;
    private String name;

    public EntityNameEvent(PropertyHandle entity, String name) {
        this.entity = entity;
        this.name = name;
    }

    @Override
    public boolean fire() {
        for (Module3 module : App.instance.getRegistry().getModules()) {
            if (module.isEnabled()) {
                module.onEvent(this);
            }
        }

        // Modules run first, so the base handling happens after all of them.
        return super.fire();
    }

    public PropertyHandle getEntity() {
        return this.entity;
    }

    public String getName() {
        return this.name;
    }
}
