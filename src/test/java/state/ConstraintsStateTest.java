/*
 * Checks that ConstraintsNotMet acts as a value: equality and hash code follow its reason, it
 * never equals the ConstraintsMet singleton, and toString shows the reason.
 */
package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ConstraintsStateTest {
  @Test
  public void notMetStatesAreEqualByReasonOnly() {
    assertEquals(new ConstraintsState.ConstraintsNotMet(3), new ConstraintsState.ConstraintsNotMet(3));
    assertEquals(new ConstraintsState.ConstraintsNotMet(3).hashCode(), new ConstraintsState.ConstraintsNotMet(3).hashCode());
    assertNotEquals(new ConstraintsState.ConstraintsNotMet(3), new ConstraintsState.ConstraintsNotMet(4));
    assertNotEquals(ConstraintsState.ConstraintsMet.INSTANCE, new ConstraintsState.ConstraintsNotMet(3));
    // The expected text pins the exact toString format, so renaming the field or class breaks this
    // line.
    assertEquals("ConstraintsNotMet(reason=3)", new ConstraintsState.ConstraintsNotMet(3).toString());
  }
}
