package app.linkage;

/**
 * Whether the block under the feet is looked up at the feet's own grid position. Nothing turns it on, so
 * PathWalker looks one block lower and one block back.
 */
public final class RuleCheck {
	static boolean enabled;

	private RuleCheck() {
	}
}
