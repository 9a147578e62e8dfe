/*
 * Checks that countBytes reads a stream through to its end: 20,000 zero bytes count as 20,000, the
 * stream then gives -1, and an empty stream counts 0.
 */
package streams;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class StreamUtilsTest {
  @Test
  public void countsEveryByteToTheEndWithoutClosing() throws Exception {
    ByteArrayInputStream in = new ByteArrayInputStream(new byte[20_000]);
    assertEquals(20_000, StreamUtils.countBytes(in));
    assertEquals(-1, in.read());
    assertEquals(0, StreamUtils.countBytes(new ByteArrayInputStream(new byte[0])));
  }
}
