/*
 * Tests suppress through an instance that adds nothing to ThrowableSuppressor. The exception must
 * end up as the cause's single suppressed throwable, and each null argument must fail with a
 * message naming it.
 */
package compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ThrowableSuppressorTest {
  /**
   * An anonymous subclass with an empty body, so only inherited behaviour is exercised.
   */
  private final ThrowableSuppressor suppressor = new ThrowableSuppressor() {};

  @Test
  public void suppressAddsTheExceptionToTheCause() {
    Exception cause = new IllegalStateException("first");
    Exception exception = new RuntimeException("second");
    suppressor.suppress(cause, exception);
    assertArrayEquals(new Throwable[] {exception}, cause.getSuppressed());
  }

  @Test
  public void nullArgumentsAreRefusedByName() {
    Exception e = new Exception();
    assertEquals("cause must not be null",
        assertThrows(NullPointerException.class, () -> suppressor.suppress(null, e)).getMessage());
    assertEquals("exception must not be null",
        assertThrows(NullPointerException.class, () -> suppressor.suppress(e, null)).getMessage());
  }
}
