package app.linkage;

/**
 * Sits inside a ScrollPane: offsets are shifted by the pane's scroll offset, and each move sets
 * the pane's scroll to the negated height of the moved element, truncated to an int.
 */
class OffsetScroller extends Container {
  final ScrollPane owner;

  OffsetScroller(ScrollPane owner, boolean reset) {
    super(reset);
    this.owner = owner;
  }

  @Override
  public void setOffset(double offset) { super.setOffset(offset - ScrollPane.scrollOffset(owner)); }

  @Override
  public void onMove(Element events) {
    super.onMove(events);
    owner.setScroll((int) -events.getHeight());
  }
}
