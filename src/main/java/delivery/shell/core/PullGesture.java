/*
 * Tracks one touch at a time. down starts it, topReached arms the pull at the finger's current
 * height, move updates the finger and may disarm, and up or cancel end it. pulled and progress can
 * be read in between for drawing.
 */
package delivery.shell.core;

/*
 * The pull-to-refresh gesture's arithmetic: a pull counts once the list has been at its
 * very top and the finger carries on down, and an upward move more than the slack
 * un-does it. Pure Java; the View's touch handling only passes event coordinates in.
 */
public final class PullGesture {

  private final float threshold;
  private final float slack;
  private boolean down;
  private boolean armed;
  private float last;
  private float armedAt;

  /** A pull of {@code threshold} pixels counts, and more than {@code slack} px back up un-does it. */
  public PullGesture(float threshold, float slack) {
    this.threshold = threshold;
    this.slack = slack;
  }

  public void down(float y) {
    down = true;
    armed = false;
    last = y;
  }

  /** The content is at its very top: only now may a downward move start a pull. */
  public void topReached() {
    if (down && !armed) {
      armed = true;
      // Arms at most once per arming; after move disarms, a later topReached re-arms from the new
      // position because down is still set.
      armedAt = last;
    }
  }

  public void move(float y) {
    last = y;
    // With slack 10 and armedAt 200, a move to 189 disarms, while a move to 190 does not.
    if (armed && y < armedAt - slack) armed = false;
  }

  /** How far the finger has pulled since the list reached its top. */
  public float pulled() {
    return armed ? Math.max(0f, last - armedAt) : 0f;
  }

  /** {@link #pulled()} relative to the threshold, capped at 1, for drawing progress. */
  public float progress() {
    return threshold <= 0f ? 0f : Math.min(1f, pulled() / threshold);
  }

  /** The finger lifts: whether the pull counts. Always resets. */
  public boolean up() {
    // With threshold 100 and armedAt 200, lifting at 300 fires and lifting at 299 does not.
    boolean fired = armed && (last - armedAt) >= threshold;
    cancel();
    return fired;
  }

  public void cancel() {
    down = false;
    armed = false;
  }
}
