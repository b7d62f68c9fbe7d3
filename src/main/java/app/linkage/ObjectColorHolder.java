/*
 * Returns the held object's blocks entry from the current AppContext, wrapped in a new BlockInfo
 * on each call.
 */
package app.linkage;

public class ObjectColorHolder extends ObjectHolder {
    public ObjectColorHolder(Object value) {
        super(value);
    }

    public BlockInfo getColor() {
        return new BlockInfo(AppContext.get().blocks.valueOf(value));
    }
}
