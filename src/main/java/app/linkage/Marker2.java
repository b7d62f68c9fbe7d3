/*
 * Declares an empty public final class with no members or behavior.
 */
package app.linkage;

public final class Marker2
{
}
