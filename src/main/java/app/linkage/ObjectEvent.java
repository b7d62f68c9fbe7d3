/*
 * An entity-target event fixed to the POST phase for an arbitrary target object.
 */
package app.linkage;

public class ObjectEvent extends EntityTargetEvent {
    public ObjectEvent(Object target) {
        super(target, EventType.POST);
    }

    @Override
    public boolean fire() {
        return super.fire();
    }
}
