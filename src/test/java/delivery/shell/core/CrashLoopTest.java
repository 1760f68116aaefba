package delivery.shell.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashLoopTest {

  @Test
  public void atMostThreeWithinAMinute() {
    CrashLoop loop = new CrashLoop(3, 60_000L);
    assertTrue(loop.allow(0));
    assertTrue(loop.allow(1_000));
    assertTrue(loop.allow(2_000));
    assertFalse(loop.allow(3_000));
    assertFalse(loop.allow(59_999));
    // The first has left the window, so one more is allowed, and then none again.
    assertTrue(loop.allow(60_000));
    assertFalse(loop.allow(60_500));
    assertTrue(loop.allow(200_000));
  }
}
