package app.linkage;

// An entry of the scroll panel's list: its width sets the panel's, and a hidden one is counted on the bar.
public interface Ranged extends Element {
}
