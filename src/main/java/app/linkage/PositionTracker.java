package app.linkage;

/**
 * Position tracker.
 */
abstract class PositionTracker {


  int position;
  int origin;
  /**
   * Processes the given byte data; implemented by subclasses.
   */
  abstract int applyBytes(final int b, final byte[] d, final int l, final byte[] r) throws BytecodeException;

  PositionTracker(final int start) {
    origin = start;
    position = start;
  }
  /**
   * In correspondence with an insertion of b bytes at index i,
   * adjusts this tracker's current position.
   */
  void shift(final int i, final int b, final boolean ig) {
    if (i < position || i == position && ig) {
      position += b;
    }
  }

  /**
   * Adjusts an interval's length for an insertion or removal of
   * characters in a stream of characters.
   * 
   * @param aPosition
   *          Interval left marker.
   * @param aLength
   *          Interval length.
   * @param aChangeStart
   *          Edit position.
   * @param aLengthDelta
   *          Increment if inserting, decrement if deleting.
   * @param aSticky
   *          If true, an edit next to an interval edge is also
   *          considered.
   * @return The new length of the interval.
   */
  static int adjustDelta(final int aPosition, final int aLength, final int aChangeStart, final int aLengthDelta, final boolean aSticky) {
    int thisLength = aLength;
    final int thisEnd = aPosition + thisLength;
    if (aPosition < aChangeStart) {
      if (aChangeStart < thisEnd || aSticky && aChangeStart == thisEnd) {
        // Add delta to end of current area.
        thisLength += aLengthDelta;
      }
    }
    else if (aPosition == aChangeStart) {
      if (thisEnd < aChangeStart && aSticky) {
        // Deduct the delta from its length.
        thisLength -= aLengthDelta;
      }
      else if (aChangeStart < thisEnd && !aSticky) {
        // Add the delta to its length.
        thisLength += aLengthDelta;
      }
    }
    else if (thisEnd < aChangeStart || !aSticky && aChangeStart == thisEnd) {
      thisLength -= aLengthDelta;
    }
    return thisLength;
  }

  boolean isSticky() {
    return false;
  }

  int getBase() {
    return 0;
  }

  int getOffset() {
    return 0;
  }
}
