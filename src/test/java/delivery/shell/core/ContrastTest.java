/*
 * Checks Contrast.ratio at fixed points: black on white gives 21, and a colour on itself gives 1.
 * It also checks that argument order does not change the ratio, then tests readable on both sides
 * of its threshold.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContrastTest {

  @Test
  public void ratioAndTheReadableThreshold() {
    assertEquals(21.0, Contrast.ratio(0xFF000000, 0xFFFFFFFF), 1e-9);
    assertEquals(1.0, Contrast.ratio(0xFF1565C0, 0xFF1565C0), 1e-9);
    assertEquals(Contrast.ratio(0xFFFFFFFF, 0xFF1565C0), Contrast.ratio(0xFF1565C0, 0xFFFFFFFF), 0);
    // #767676 on white is 4.54, the lightest grey that passes; #777777 is 4.48.
    assertTrue(Contrast.readable(0xFF767676, 0xFFFFFFFF));
    assertFalse(Contrast.readable(0xFF777777, 0xFFFFFFFF));
    assertTrue(Contrast.readable(0xFFFFFFFF, 0xFF1565C0));
    // Yellow on white fails even though both are bright, so readable depends on the ratio, not on
    // lightness alone.
    assertFalse(Contrast.readable(0xFFFFFF00, 0xFFFFFFFF));
  }
}
