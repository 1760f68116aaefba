/*
 * Checks BootRule's two gates, each taking an SDK level and four flags. Resuming after boot needs
 * all four flags, except that the third is ignored below Android 10. Starting from a job needs the
 * first three, and the fourth only from Android 12.
 */
package delivery.shell.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootRuleTest {

  @Test
  public void resumesOnlyWhereFollowingAndEverythingGranted() {
    assertTrue(BootRule.mayResumeFollowing(34, true, true, true, true));
    assertFalse(BootRule.mayResumeFollowing(34, false, true, true, true));
    assertFalse(BootRule.mayResumeFollowing(34, true, false, true, true));
    assertFalse(BootRule.mayResumeFollowing(34, true, true, false, true));
    assertFalse(BootRule.mayResumeFollowing(34, true, true, true, false));
    // Below Android 10 there is no background permission to hold.
    assertTrue(BootRule.mayResumeFollowing(28, true, true, false, true));
  }

  @Test
  public void aJobStartsFromAndroid12OnlyWhenBatteryExempt() {
    assertTrue(BootRule.mayStartFromAJob(34, true, true, true, true));
    assertFalse(BootRule.mayStartFromAJob(34, true, true, true, false));
    // Level 30 is below Android 12, so a false fourth flag still lets the job start.
    assertTrue(BootRule.mayStartFromAJob(30, true, true, true, false));
    assertFalse(BootRule.mayStartFromAJob(30, false, true, true, false));
    assertFalse(BootRule.mayStartFromAJob(34, true, false, true, true));
    assertFalse(BootRule.mayStartFromAJob(34, true, true, false, true));
  }
}
