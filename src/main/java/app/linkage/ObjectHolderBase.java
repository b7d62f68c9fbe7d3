/*
 * Adds nothing to ObjectHolder beyond passing the value to its constructor.
 */
package app.linkage;

public class ObjectHolderBase extends ObjectHolder {
    public ObjectHolderBase(Object value) {
        super(value);
    }
}
