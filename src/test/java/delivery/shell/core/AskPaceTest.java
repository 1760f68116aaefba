package delivery.shell.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AskPaceTest {

  private static final long DAY = 24L * 60 * 60 * 1000;
  private static final long NOW = 1_700_000_000_000L;

  @Test
  public void dailyAndPitchedAsks() {
    assertTrue(AskPace.dueDaily(0L, NOW));
    assertFalse(AskPace.dueDaily(NOW - DAY + 1, NOW));
    assertTrue(AskPace.dueDaily(NOW - DAY, NOW));
    // A clock set back is due at once.
    assertTrue(AskPace.dueDaily(NOW + 1, NOW));
    assertFalse(AskPace.due(NOW - 59_999, NOW, 60_000));
    assertTrue(AskPace.due(NOW - 60_000, NOW, 60_000));
    assertTrue(AskPace.due(NOW + 5, NOW, 60_000));
  }

  @Test
  public void aPauseHoldsUntilItsEndAndNoLongerThanTheLongest() {
    long max = 15 * 60 * 1000;
    assertTrue(AskPace.stillWaiting(1_000 + max, 1_000, max));
    assertFalse(AskPace.stillWaiting(5_000, 5_000, max));
    assertFalse(AskPace.stillWaiting(0, 1_000, max));
    // Set before a restart: the elapsed clock began again, so the end is too far off to hold.
    assertFalse(AskPace.stillWaiting(1_000 + max + 1, 1_000, max));
  }
}
