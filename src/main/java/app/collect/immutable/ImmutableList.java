package app.collect.immutable;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A {@link List} whose contents will never change.
 *
 * <p><b>Note:</b> Although this class is not final, it cannot be subclassed outside this package
 * as it has no public or protected constructors.
 */
public abstract class ImmutableList<E> extends AbstractImmutableCollection<E>
    implements List<E>, RandomAccess {

  /**
   * Wraps the array itself, not a copy, so the caller must not change it afterwards.
   */
  static <E> ImmutableList<E> copyOf(Object[] elements) {
    return construct(elements, elements.length);
  }

  /**
   * Constructs an {@code ImmutableList} from the first {@code length} elements of {@code
   * elements} without copying the array. If {@code length} is zero, the empty list is returned.
   *
   * @param length the number of leading elements in the array that are included in the list
   * @param elements array whose leading {@code length} elements will be included in the list
   * @return an {@code ImmutableList} containing those elements
   */
  static <E> ImmutableList<E> construct(Object[] elements, int length) {
    if (length == 0) {
      return empty();
    } else {
      return new RegularImmutableList<E>(elements, length);
    }
  }

  /**
   * The first null element is rejected with a message naming its index, before any list is built.
   */
  private static <E> ImmutableList<E> copyOfVarargs(E... elements) {
    return copyOf(ArrayPreconditions.checkNotNullElements(elements));
  }

  /** Returns the empty immutable list. */
  @SuppressWarnings("unchecked")
  public static <E> ImmutableList<E> empty() {
    return (ImmutableList<E>) RegularImmutableList.EMPTY;
  }

  /**
   * Returns an immutable list containing a single element.
   *
   * @throws NullPointerException if {@code element} is null
   */
  public static <E> ImmutableList<E> singleton(E element) {
    // Varargs builds a fresh one-element array, so no caller holds the backing storage.
    return copyOfVarargs(element);
  }

  ImmutableList() {}

  /**
   * Returns the specified range of this immutable list, from {@code fromIndex}, inclusive, to
   * {@code toIndex}, exclusive.
   */
  ImmutableList<E> subListUnchecked(int fromIndex, int toIndex) {
    // Performs no bounds checks, so callers validate the range first. The result is a view over
    // this list.
    return new SubList(fromIndex, toIndex - fromIndex);
  }

  @Override
  public final void add(int index, E element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(int index, Collection<? extends E> newElements) {
    throw new UnsupportedOperationException();
  }

  /** Returns {@code true} if this list contains the specified element. */
  @Override
  public boolean contains(Object object) {
    return indexOf(object) >= 0;
  }

  /** Compares the specified object with this list for equality. */
  @Override
  public boolean equals(Object object) {
    return Lists.equalsImpl(this, object);
  }

  /** Returns a hash code for this list. */
  @Override
  public int hashCode() {
    // Uses the same formula as List.hashCode, so equal lists of other implementations hash alike.
    int hash = 1;
    int n = size();
    for (int i = 0; i < n; i++) {
      hash = ~~(hash * 31 + get(i).hashCode());
    }
    return hash;
  }

  @Override
  int copyIntoArray(Object[] dst, int offset) {
    // Returns the next free index in dst. With offset 3 and size 4 it fills dst[3..6] and returns
    // 7.
    int size = size();
    for (int i = 0; i < size; i++) {
      dst[offset + i] = get(i);
    }
    return offset + size;
  }

  @Override
  public int indexOf(Object object) {
    // get never yields null, so a null argument is answered without scanning.
    return (object == null) ? -1 : Lists.indexOf(this, object);
  }

  @Override
  public int lastIndexOf(Object object) {
    return (object == null) ? -1 : Lists.lastIndexOf(this, object);
  }

  @Override
  public final E remove(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final E set(int index, E element) {
    throw new UnsupportedOperationException();
  }

  /** Returns an unmodifiable iterator over the elements in this list. */
  @Override
  public UnmodifiableIterator<E> iterator() {
    return listIterator();
  }

  /** Returns an unmodifiable list-iterator over the elements in this list. */
  @Override
  public UnmodifiableListIterator<E> listIterator() {
    return listIterator(0);
  }

  /** Returns an unmodifiable list-iterator over the elements in this list. */
  @SuppressWarnings("unchecked")
  @Override
  public UnmodifiableListIterator<E> listIterator(int index) {
    // The index is validated before the empty shortcut, so an out-of-range index is not masked by
    // the shared iterator.
    Preconditions.checkPositionIndex(index, size());
    if (isEmpty()) {
      return (UnmodifiableListIterator<E>) EMPTY_ITERATOR;
    }
    return new ImmutableListItr<E>(this, index);
  }

  /**
   * With size 0 its position never moves, so one instance serves every empty list.
   */
  private static final UnmodifiableListIterator<Object> EMPTY_ITERATOR =
      new ImmutableListItr<Object>(RegularImmutableList.EMPTY, 0);

  static class ImmutableListItr<E> extends IndexedListIterator<E> {

    private final ImmutableList<E> list;

    ImmutableListItr(ImmutableList<E> list, int index) {
      super(list.size(), index);
      this.list = list;
    }

    @Override
    protected E get(int index) {
      return list.get(index);
    }
  }

  /**
   * Returns an immutable list of the elements between the specified {@code fromIndex}, inclusive,
   * and {@code toIndex}, exclusive.
   */
  @Override
  public ImmutableList<E> subList(int fromIndex, int toIndex) {
    Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
    int length = toIndex - fromIndex;
    // The full range returns this list and an empty range returns the shared empty list. Only a
    // proper subrange allocates a view.
    return (length == size()) ? this : (length == 0) ? ImmutableList.empty() : subListUnchecked(fromIndex, toIndex);
  }

  /**
   * A window of length elements starting at offset in the enclosing list. It reads through to that
   * list and copies nothing.
   */
  class SubList extends ImmutableList<E> {
    final transient int offset;
    final transient int length;

    SubList(int offset, int length) {
      this.offset = offset;
      this.length = length;
    }

    @Override
    public int size() {
      return length;
    }

    @Override
    public E get(int index) {
      // The index is checked against length, so indices past the window are rejected rather than
      // read from the enclosing list.
      Preconditions.checkElementIndex(index, length);
      return ImmutableList.this.get(index + offset);
    }

    @Override
    public ImmutableList<E> subList(int fromIndex, int toIndex) {
      Preconditions.checkPositionIndexes(fromIndex, toIndex, length);
      // Indices are shifted into the enclosing list's coordinates, so views never chain. In a
      // size-10 list, subList(2, 8).subList(1, 3) becomes subList(3, 5) of the original.
      return ImmutableList.this.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    Object[] internalArray() {
      return ImmutableList.this.internalArray();
    }

    @Override
    int endOffset() {
      return ImmutableList.this.startOffset() + offset + length;
    }

    @Override
    int startOffset() {
      // Both offsets index the shared internalArray. Parent start 0, offset 2 and length 3 give
      // start 2 and end 5.
      return ImmutableList.this.startOffset() + offset;
    }
  }
}
