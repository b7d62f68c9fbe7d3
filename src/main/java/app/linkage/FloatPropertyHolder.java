/*
 * Exposes three float components, x, y and z, of the held object. Each one is read and written
 * through FloatStore with the floats table of the current AppContext, which is fetched again on
 * every call.
 */
package app.linkage;

public class FloatPropertyHolder extends ObjectHolder {
    public FloatPropertyHolder(Object value) {
        super(value);
    }

    public float getX() {
        return FloatStore.readX(AppContext.get().floats, value);
    }

    public float getY() {
        return FloatStore.readY(AppContext.get().floats, value);
    }

    public float getZ() {
        return FloatStore.readZ(AppContext.get().floats, value);
    }

    public void setX(float to) {
        FloatStore.writeX(AppContext.get().floats, value, to);
    }

    public void setY(float to) {
        FloatStore.writeY(AppContext.get().floats, value, to);
    }

    public void setZ(float to) {
        FloatStore.writeZ(AppContext.get().floats, value, to);
    }
}
