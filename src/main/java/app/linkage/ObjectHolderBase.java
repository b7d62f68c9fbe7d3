package app.linkage;

public class ObjectHolderBase extends Holder {
    public ObjectHolderBase(Object value) {
        super(value);
    }
}
