/*
 * One location fix of the courier's phone, as it is sent to the road (FixQueue.body): where, how
 * precisely, and when. It is a plain value and never changes.
 */
package delivery.shell.core;

/** Where the phone was, how sure it was, and when. */
public final class Fix {

  /** Degrees, north positive. */
  public final double latitude;
  /** Degrees, east positive. */
  public final double longitude;
  /** The radius around the point the phone is sure of, in metres. */
  public final double accuracyM;
  /** When the fix was taken, on the wall clock (ms since 1970). */
  public final long atMs;

  public Fix(double latitude, double longitude, double accuracyM, long atMs) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracyM = accuracyM;
    this.atMs = atMs;
  }
}
