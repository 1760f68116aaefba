/*
 * Works out the next question tracking asks and keeps no state. The caller passes the step it last
 * handled and what has been asked so far, and next scans Step in declaration order from just after
 * that step.
 */
package delivery.shell.core;

/*
 * What tracking still needs from the courier before it may start, in order: see
 * {@link Step}.
 */
public final class TrackingSteps {

  private TrackingSteps() {}

  /** The questions tracking still settles before it may set itself up, in order. */
  public enum Step {
    PLACE,
    ALWAYS,
    NOTICES,
    BATTERY,
    MAKER,
    DONE
  }

  /** The first of the steps after {@code last} that is still needed, without the maker step. */
  public static Step next(
      Step last,
      int sdk,
      boolean hasPlace,
      boolean backgroundHeld,
      boolean noticesAllowed,
      boolean batteryExempt) {
    // Always passes false for makerDue, so this form never returns MAKER.
    return next(last, sdk, hasPlace, backgroundHeld, noticesAllowed, batteryExempt, false);
  }

  /**
   * The first of the steps after {@code last} that is still needed; the maker step only
   * with {@code makerDue == true}. {@link Step#DONE} when nothing is left.
   */
  public static Step next(
      Step last,
      int sdk,
      boolean hasPlace,
      boolean backgroundHeld,
      boolean noticesAllowed,
      boolean batteryExempt,
      boolean makerDue) {
    // A null last starts the scan at PLACE; otherwise it starts just after last, so earlier steps
    // are never revisited even if still needed.
    int from = last == null ? 0 : last.ordinal() + 1;
    for (Step step : Step.values()) {
      if (step.ordinal() < from) continue;
      // First match wins. Example: with last PLACE, sdk 28 and notices not allowed, ALWAYS is
      // skipped because sdk is below 29, and NOTICES is returned.
      if (needs(step, sdk, hasPlace, backgroundHeld, noticesAllowed, batteryExempt, makerDue))
        return step;
    }
    return Step.DONE;
  }

  private static boolean needs(
      Step step,
      int sdk,
      boolean hasPlace,
      boolean backgroundHeld,
      boolean noticesAllowed,
      boolean batteryExempt,
      boolean makerDue) {
    switch (step) {
      case PLACE:
        return !hasPlace;
      case ALWAYS:
        // From 29 on Android grants background location as its own permission next to
        // the foreground one.
        return hasPlace && sdk >= BootRule.BACKGROUND_LOCATION_FROM_SDK && !backgroundHeld;
      case NOTICES:
        return !noticesAllowed;
      case BATTERY:
        return !batteryExempt;
      case MAKER:
        return makerDue;
      default:
        // Only DONE reaches this branch, so the scan always ends on DONE at the latest.
        return true;
    }
  }
}
