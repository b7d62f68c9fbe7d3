/*
 * Contract for objects with an enabled flag that can be read and switched.
 */
package app.linkage;

public interface Toggleable
{
    boolean isEnabled();
    
    void setEnabled(final boolean p0);
}
