package app.linkage;

public class ObjectValueHolder extends ObjectHolder {
    public ObjectValueHolder(Object value) {
        super(value);
    }

    // nothing is filed for the held object
    public boolean isEmpty() {
        return getValue() == null;
    }

    // files the running client for the held object (true), or clears it (false)
    public void setFlag(boolean flag) {
        App.instance.getCache().store.set(value, flag ? App.instance.getCache().store.current() : null);
    }

    public boolean isSameValue() {
        return App.instance.getCache().store.current() == App.instance.getCache().store.valueOf(value);
    }

    public Object getValue() {
        return App.instance.getCache().store.valueOf(value);
    }

    public float getFloatValue() {
        return App.instance.getCache().store.floatOf(value);
    }
}
