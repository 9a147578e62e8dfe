package app.collect.immutable;

import com.google.common.base.Preconditions;

import java.util.NoSuchElementException;

/** An iterator over a finite sequence of elements that allows moving forward or backward. */
abstract class IndexedListIterator<E> extends UnmodifiableListIterator<E> {
  /**
   * The cursor sits between elements. position is the index next() returns and position - 1 the
   * one previous() returns, so position stays within 0..size.
   */
  private final int size;
  private int position;

  protected IndexedListIterator(int size, int position) {
    // position may equal size, which starts the iterator at the end so that only previous() can
    // move it.
    Preconditions.checkPositionIndex(position, size);
    this.size = size;
    this.position = position;
  }

  /**
   * Returns the element with the specified index. This method is called by {@link #next()} and
   * {@link #previous()}.
   *
   * @param position the index of the element to return
   * @return the element with the specified index
   */
  protected abstract E get(int position);

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return get(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final E previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return get(--position);
  }

  @Override
  public final int previousIndex() {
    return position - 1;
  }
}
