/*
 * Checks UnsignedLongs comparison, division and printing against the JDK's own unsigned Long
 * methods over a set of edge values.
 */
package app.unsigned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Unsigned 64-bit arithmetic: a negative long is read as a value of 2^63 or more. */
public class UnsignedLongsTest {
  /**
   * Zero, small numbers, the signed extremes and negative values, which read as 2^63 or more.
   */
  private static final long[] VALUES = {0, 1, 7, Long.MAX_VALUE, Long.MIN_VALUE, -1, -2, 0xC0FFEE0000000001L};

  @Test
  public void comparesAndDividesAsUnsigned() {
    // -1 reads as 2^64 - 1, so it is greater than 1. MIN_VALUE reads as 2^63, one above MAX_VALUE.
    assertTrue(UnsignedLongs.compareUnsigned(-1, 1) > 0);
    assertTrue(UnsignedLongs.compareUnsigned(Long.MAX_VALUE, Long.MIN_VALUE) < 0);
    assertEquals(0, UnsignedLongs.compareUnsigned(-2, -2));
    // Every ordered pair with a nonzero divisor is checked, and the message names the pair that
    // failed.
    for (long a : VALUES)
      for (long b : VALUES)
        if (b != 0) assertEquals(a + "/" + b, Long.divideUnsigned(a, b), UnsignedLongs.divideUnsigned(a, b));
    assertThrows(ArithmeticException.class, () -> UnsignedLongs.divideUnsigned(5, 0));
  }

  @Test
  public void printsInEveryRadix() {
    assertEquals("18446744073709551615", UnsignedLongs.toUnsignedString(-1));
    assertEquals("ffffffffffffffff", UnsignedLongs.toUnsignedString(-1, 16));
    // Radix 2 to 36 is the whole Character.MIN_RADIX to MAX_RADIX range, so 37 and 1 must throw.
    for (long v : VALUES)
      for (int radix = 2; radix <= 36; radix++)
        assertEquals(v + " in " + radix, Long.toUnsignedString(v, radix), UnsignedLongs.toUnsignedString(v, radix));
    assertEquals("radix (37) must be between Character.MIN_RADIX and Character.MAX_RADIX",
        assertThrows(IllegalArgumentException.class, () -> UnsignedLongs.toUnsignedString(5, 37)).getMessage());
    assertThrows(IllegalArgumentException.class, () -> UnsignedLongs.toUnsignedString(5, 1));
  }
}
