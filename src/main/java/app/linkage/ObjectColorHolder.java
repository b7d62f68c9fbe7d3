package app.linkage;

public class ObjectColorHolder extends LinkBootstrap {
    public ObjectColorHolder(Object value) {
        super(value);
    }

    public BlockInfo getColor() {
        return new BlockInfo(AppContext.get().blocks.get(value));
    }
}
