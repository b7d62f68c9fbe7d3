package app.linkage;

public class ObjectValueHolder extends ObjectHolder {
    public ObjectValueHolder(Object value) {
        super(value);
    }

    public boolean isSameValue() {
        return App.instance.getCache().store.current() == App.instance.getCache().store.valueOf(value);
    }

    public Object getValue() {
        return App.instance.getCache().store.valueOf(value);
    }

    public float getFloatValue() {
        return App.instance.getCache().store.floatOf((Object) value);
    }
}
