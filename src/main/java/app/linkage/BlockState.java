/*
 * Mutable record that pairs a key binding with its owning backdrop, an offset and a marked flag.
 */
package app.linkage;

class BlockState
{
    KeyBinding source;
    long offset;
	boolean marked;
    final HudBackdrop owner;
    
    BlockState(final HudBackdrop owner, final KeyBinding keyBinding) {
        this.owner = owner;
        this.source = keyBinding;
    }
}
