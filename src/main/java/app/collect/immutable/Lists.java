/*
 * Static helpers for List equality and element search, using indexed get loops when the lists are
 * RandomAccess and iterators otherwise. Null elements are matched by identity with null and others
 * by equals.
 */
package app.collect.immutable;

import com.google.common.base.Preconditions;
import com.google.common.base.Objects;

import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class Lists {

  /**
   * Identity returns true first; checkNotNull throws if thisList is null, and non-lists or lists
   * of a different size return false before any element is compared.
   */
  static boolean equalsImpl(List<?> thisList, Object other) {
    if (other == Preconditions.checkNotNull(thisList)) {
      return true;
    }
    if (!(other instanceof List)) {
      return false;
    }
    List<?> otherList = (List<?>) other;
    int size = thisList.size();
    if (size != otherList.size()) {
      return false;
    }
    // Indexed access is used only when both lists are RandomAccess; otherwise both are walked in
    // step with iterators.
    if (thisList instanceof RandomAccess && otherList instanceof RandomAccess) {
      for (int i = 0; i < size; i++) {
        if (!Objects.equal(thisList.get(i), otherList.get(i))) {
          return false;
        }
      }
      return true;
    } else {
      return Iterators.elementsEqual(thisList.iterator(), otherList.iterator());
    }
  }

  static int indexOf(List<?> list, Object element) {
    if (list instanceof RandomAccess) {
      return indexOfRandomAccess(list, element);
    } else {
      ListIterator<?> listIterator = list.listIterator();
      while (listIterator.hasNext()) {
        if (Objects.equal(element, listIterator.next())) {
          // After next, previousIndex is the index of the element just returned.
          return listIterator.previousIndex();
        }
      }
      return -1;
    }
  }

  /**
   * The searched element's equals is called, not the list element's.
   */
  private static int indexOfRandomAccess(List<?> list, Object element) {
    int size = list.size();
    if (element == null) {
      for (int i = 0; i < size; i++) {
        if (list.get(i) == null) {
          return i;
        }
      }
    } else {
      for (int i = 0; i < size; i++) {
        if (element.equals(list.get(i))) {
          return i;
        }
      }
    }
    return -1;
  }

  static int lastIndexOf(List<?> list, Object element) {
    if (list instanceof RandomAccess) {
      return lastIndexOfRandomAccess(list, element);
    } else {
      // The iterator starts past the end so previous walks backward; for [a, b, a] and a, the
      // first match is at index 2 and nextIndex returns 2.
      ListIterator<?> listIterator = list.listIterator(list.size());
      while (listIterator.hasPrevious()) {
        if (Objects.equal(element, listIterator.previous())) {
          return listIterator.nextIndex();
        }
      }
      return -1;
    }
  }

  private static int lastIndexOfRandomAccess(List<?> list, Object element) {
    if (element == null) {
      for (int i = list.size() - 1; i >= 0; i--) {
        if (list.get(i) == null) {
          return i;
        }
      }
    } else {
      for (int i = list.size() - 1; i >= 0; i--) {
        if (element.equals(list.get(i))) {
          return i;
        }
      }
    }
    return -1;
  }

}
