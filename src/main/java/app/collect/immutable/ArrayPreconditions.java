package app.collect.immutable;

/**
 * Null checks and array helpers for the array-based immutable list implementations.
 */
public abstract class ArrayPreconditions {
  static Object requireNonNullAt(Object element, int index) {
    if (element == null) {
      // The message names the index of the first null found.
      throw new NullPointerException("at index " + index);
    }
    return element;
  }

  /**
   * Returns the same array so the check can wrap an argument inline.
   */
  static Object[] checkNotNullElements(Object... elements) {
    checkElementsNotNull(elements, elements.length);
    return elements;
  }

  static Object[] checkElementsNotNull(Object[] elements, int length) {
    // Only the first length slots are checked.
    for (int i = 0; i < length; i++) {
      requireNonNullAt(elements[i], i);
    }
    return elements;
  }

  /** Returns an array whose runtime type is the same as {@code reference}. */
  public static Object[] newArray(Object[] reference, int length) {
    return ArrayUtils.newArray(reference, length);
  }
}
