/*
 * Reads and writes the held object's entry in the current AppContext styles table under key();
 * setStyle stores the box's value(), not the box.
 */
package app.linkage;

public class ObjectStyleHolder extends ObjectHolder {
    public ObjectStyleHolder(Object value) {
        super(value);
    }

    public ResultBox getStyle() {
        return AppContext.get().styles.get(key());
    }

    public void setStyle(ResultBox to) {
        AppContext.get().styles.set(key(), to.value());
    }
}
