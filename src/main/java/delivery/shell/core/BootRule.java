/*
 * Decides whether the courier's following may start without a person at the screen: after the
 * phone starts or the app is updated, and from inside a background job. It holds no state; the
 * callers read the permissions and switches from the phone and pass them in.
 */
package delivery.shell.core;

/** When following starts by itself, with nobody to ask. */
public final class BootRule {

  /** From this Android version on location in the background is its own permission. */
  public static final int BACKGROUND_LOCATION_FROM_SDK = 29;

  /**
   * From this Android version on a foreground service may not be started from the background,
   * except by an app the battery saver leaves alone.
   */
  public static final int FOREGROUND_START_LIMITED_FROM_SDK = 31;

  private BootRule() {}

  /**
   * After a restart or an update: following resumes only where it was on, the location is
   * granted ({@code place}), the background location too where the version has one
   * ({@code always}), and notices may be shown, since the following service lives in its notice.
   * Starting after a restart is one of the starts Android allows from the background.
   */
  public static boolean mayResumeFollowing(
      int sdk, boolean following, boolean place, boolean always, boolean notices) {
    return following && allowed(sdk, place, always, notices);
  }

  /**
   * From inside a job: as after a restart, and from Android 12 on only where the battery saver
   * leaves the app alone ({@code batteryExempt}), the exemption that lets a job start a foreground
   * service.
   */
  public static boolean mayStartFromAJob(
      int sdk, boolean granted, boolean always, boolean notices, boolean batteryExempt) {
    return allowed(sdk, granted, always, notices)
        && (sdk < FOREGROUND_START_LIMITED_FROM_SDK || batteryExempt);
  }

  private static boolean allowed(int sdk, boolean place, boolean always, boolean notices) {
    // Below Android 10 a granted location is already a location in the background.
    return place && (sdk < BACKGROUND_LOCATION_FROM_SDK || always) && notices;
  }
}
