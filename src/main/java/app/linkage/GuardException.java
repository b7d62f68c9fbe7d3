package app.linkage;

/** Thrown through a guarded call that failed; passed on unchanged. */
public class GuardException extends RuntimeException {
}
