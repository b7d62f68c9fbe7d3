package app.linkage;

public abstract class ChainedHandler {
    ChainedHandler next;

    protected abstract boolean handleEvent(CodeWriter writer, int value);

    // Pushes this handler onto the front of the owner's chain.
    protected ChainedHandler(Label3 owner) {
        this.next = owner.head;
        owner.head = this;
    }

    // Restores the handler that came after this one as the chain's head.
    protected void unregister(Label3 owner) {
        owner.head = this.next;
    }
}
