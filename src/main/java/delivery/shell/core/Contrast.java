/*
 * Measures how well one colour reads on another, as WCAG 2 defines it. Both colours are ARGB ints
 * as Android keeps them; their alpha is ignored, so they count as opaque. The class holds no state.
 */
package delivery.shell.core;

/** The WCAG 2 contrast ratio of two colours, and whether text of one reads on the other. */
public final class Contrast {

  /** The least ratio at which normal text counts as readable (WCAG 2, level AA). */
  public static final double READABLE = 4.5;

  private Contrast() {}

  /**
   * From 1 (the same luminance) to 21 (black and white); the order of the two colours does not
   * matter, since the lighter one is always put on top.
   */
  public static double ratio(int first, int second) {
    double a = luminance(first);
    double b = luminance(second);
    return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
  }

  /** Whether {@code foreground} reads on {@code background}: a ratio of 4.5 or more. */
  public static boolean readable(int foreground, int background) {
    return ratio(foreground, background) >= READABLE;
  }

  /** The relative luminance of the colour's sRGB channels, from 0 (black) to 1 (white). */
  private static double luminance(int argb) {
    return 0.2126 * linear((argb >> 16) & 0xFF)
        + 0.7152 * linear((argb >> 8) & 0xFF)
        + 0.0722 * linear(argb & 0xFF);
  }

  private static double linear(int channel) {
    double c = channel / 255.0;
    // The sRGB curve: a straight piece near black, a power of 2.4 above it.
    return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }
}
