/*
 * Dispatches on the held object through the context's dispatcher and wraps the result in a new
 * TextValue.
 */
package app.linkage;

public class ObjectTextHolder extends ObjectHolder {
    public ObjectTextHolder(Object value) {
        super(value);
    }

    public TextValue getText() {
        return new TextValue(LinkedDispatch.dispatchOn(AppContext.get().dispatcher, value));
    }
}
