/*
 * Reflection helpers that create or copy Object arrays while keeping the runtime component type of
 * a reference array.
 */
package app.collect.immutable;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Static utility methods pertaining to {@link Object} arrays.
 */
abstract class ArrayUtils {

  /**
   * The copy takes newType's runtime class, not original's, so passing a String[] yields a
   * String[] holding elements from..to-1.
   */
  static Object[] copyOfRange(Object[] original, int from, int to, Object[] newType) {
    return Arrays.copyOfRange(original, from, to, newType.getClass());
  }

  /**
   * Example: a String[] reference with length 5 gives a new String[5] of nulls.
   */
  static Object[] newArray(Object[] reference, int length) {
    Class<? extends Object[]> type = reference.getClass();
    return (Object[]) Array.newInstance(type.getComponentType(), length);
  }
}
