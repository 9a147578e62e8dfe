/*
 * Checks ImmutableList against the java.util.List rules: index and range bounds on the list, its
 * sublists and its list iterators, refusal of every change, and equality and hashing with other
 * lists. Each test reads the same ten-element list, a to j.
 */
package app.collect.immutable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import org.junit.Test;

/** The immutable list's bounds and its list rules. */
public class ImmutableListTest {
  private final ImmutableList<String> list =
      ImmutableList.copyOf(new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"});

  @Test
  public void readsOnlyWithinItsBounds() {
    assertEquals("j", list.get(9));
    // Valid indexes run from 0 to 9, and an index past either end fails.
    assertThrows(IndexOutOfBoundsException.class, () -> list.get(10));
    assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1));
    // An array longer than the list: slots past the length are never read.
    ImmutableList<String> two = ImmutableList.construct(new Object[] {"x", "y", "z"}, 2);
    assertEquals(2, two.size());
    assertThrows(IndexOutOfBoundsException.class, () -> two.get(2));
    // A length of zero gives the shared empty instance, whatever the array holds.
    assertSame(ImmutableList.empty(), ImmutableList.construct(new Object[] {"x"}, 0));
  }

  @Test
  public void subListsAreWindowsCheckedAgainstTheirOwnLength() {
    // subList(2, 8) is c to h, and its subList(1, 3) takes positions 1 and 2 of that window, which
    // are d and e.
    List<String> sub = list.subList(2, 8).subList(1, 3);
    assertEquals(Arrays.asList("d", "e"), sub);
    // Index 2 fails against the window's own length of 2, even though the backing list has
    // elements there.
    assertThrows(IndexOutOfBoundsException.class, () -> sub.get(2));
    assertThrows(IndexOutOfBoundsException.class, () -> list.subList(5, 4));
    assertThrows(IndexOutOfBoundsException.class, () -> list.subList(0, 11));
    // The full range returns the list itself, and an empty range returns the shared empty list.
    assertSame(list, list.subList(0, 10));
    assertSame(ImmutableList.empty(), list.subList(3, 3));
  }

  @Test
  public void iteratorsMoveWithinZeroToSizeAndChangeNothing() {
    assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(11));
    // Start index 10 equals the size, so the iterator sits past j. It has no next, previous
    // returns j, and after that nextIndex is 9.
    ListIterator<String> it = list.listIterator(10);
    assertFalse(it.hasNext());
    assertEquals("j", it.previous());
    assertEquals(9, it.nextIndex());
    assertThrows(UnsupportedOperationException.class, it::remove);
    assertThrows(UnsupportedOperationException.class, () -> it.set("z"));
    assertThrows(UnsupportedOperationException.class, () -> list.add("k"));
    assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
    assertThrows(java.util.NoSuchElementException.class, () -> ImmutableList.empty().iterator().next());
  }

  @Test
  public void equalsAndHashFollowTheListContract() {
    List<String> same = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
    assertEquals(same, list);
    assertEquals(list, same);
    assertEquals(list, new LinkedList<>(same));
    assertEquals(same.hashCode(), list.hashCode());
    // A nine-element prefix is not equal, so the sizes must match as well as the elements.
    assertNotEquals(list, same.subList(0, 9));
    assertEquals(4, list.indexOf("e"));
    assertEquals(-1, list.indexOf(null));
    assertTrue(ImmutableList.singleton("x").contains("x"));
    assertEquals("at index 0", assertThrows(NullPointerException.class, () -> ImmutableList.singleton(null)).getMessage());
  }
}
