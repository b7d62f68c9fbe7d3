/*
 * Wraps an item stack in an event whose fire simply defers to the base event.
 */
package app.linkage;

public class ItemStackEvent extends BaseEvent {
    private ItemStack itemStack;

    public ItemStackEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    @Override
    public boolean fire() {
        return super.fire();
    }

    public ItemStack getItemStack() {
        return this.itemStack;
    }
}
