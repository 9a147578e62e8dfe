package app.collect.immutable;

import java.util.AbstractCollection;

/**
 * Base of the immutable collections: AbstractCollection already refuses add, and remove goes
 * through the unmodifiable iterator, so neither can change the contents.
 */
public abstract class AbstractImmutableCollection<E> extends AbstractCollection<E> {

  /**
   * Package-private, so subclasses exist only in this package.
   */
  AbstractImmutableCollection() {}

  /**
   * Every subclass must return an UnmodifiableIterator here.
   */
  @Override
  public abstract UnmodifiableIterator<E> iterator();

  /** Copies the elements into dst from offset on and returns the next free index. */
  abstract int copyIntoArray(Object[] dst, int offset);

  /** The array the elements are read from, shared with views over it. */
  abstract Object[] internalArray();

  abstract int startOffset();

  abstract int endOffset();
}
