/*
 * Immutable list that exposes the first size slots of an array without copying it; EMPTY is the
 * single zero-length instance that ImmutableList.empty returns.
 */
package app.collect.immutable;

import com.google.common.base.Preconditions;

import java.util.Objects;

/** An {@link ImmutableList} backed by the leading elements of an array. */
class RegularImmutableList<E> extends ImmutableList<E> {

  static final ImmutableList<Object> EMPTY = new RegularImmutableList<Object>(new Object[0], 0);

  final transient Object[] elements;

  @SuppressWarnings("unchecked")
  @Override
  public E get(int index) {
    // Bounds are checked against size rather than the array length, so slots beyond size are
    // unreachable; a null slot throws NullPointerException.
    Preconditions.checkElementIndex(index, size);
    return Objects.requireNonNull((E) elements[index]);
  }


  private final transient int size;

  /**
   * The array reference is kept as given, so later writes to it by its owner show through.
   */
  RegularImmutableList(Object[] elements, int size) {
    this.elements = elements;
    this.size = size;
  }

  @Override
  int copyIntoArray(Object[] dst, int dstOff) {
    // Copies exactly size elements and returns the next free offset: dstOff 2 with size 3 returns
    // 5.
    System.arraycopy(elements, 0, dst, dstOff, size);
    return dstOff + size;
  }

  @Override
  Object[] internalArray() {
    return elements;
  }

  @Override
  int startOffset() {
    return 0;
  }

  @Override
  int endOffset() {
    return size;
  }


  @Override
  public int size() {
    return size;
  }
}
