package app.collect.immutable;

import com.google.common.base.Objects;

import java.util.Iterator;

/**
 * Utility functions for iterators.
 */
public abstract class Iterators {

  /** Returns true if both iterators have identical elements in the same order. */
  public static boolean elementsEqual(Iterator<?> iterator1, Iterator<?> iterator2) {
    while (iterator1.hasNext()) {
      if (!iterator2.hasNext()) {
        return false;
      }
      Object o1 = iterator1.next();
      Object o2 = iterator2.next();
      if (!Objects.equal(o1, o2)) {
        return false;
      }
    }
    // Reached only once iterator1 is exhausted. It returns false if iterator2 still has elements,
    // so lists of different lengths never compare equal.
    return !iterator2.hasNext();
  }

}
