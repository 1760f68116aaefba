/*
 * The one checked failure of the strict file syntaxes: DirectoryEntry and VersionFile throw it with
 * a message naming the rule that was overstepped. Callers never show the message; they treat any
 * instance as a file that cannot be believed.
 */
package delivery.shell.core;

/** A directory entry or version file that breaks its syntax; the message names the rule. */
public final class EntryFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public EntryFormatException(String rule) {
    super(rule);
  }
}
