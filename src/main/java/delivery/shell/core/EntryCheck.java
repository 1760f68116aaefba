/*
 * The offline checks a believed entry passes before the shell enters its company: the entry is for
 * the code that was asked, for this shell's role, the company is open, and the entry asks for no
 * newer app than this one. They run in that order and the first to fail is the answer, so an entry
 * for another code is refused as such whatever else it says, and a closed company is shown closed
 * even when this app would also be too old for it.
 */
package delivery.shell.core;

/** Whether a parsed, verified entry may be entered here; stateless. */
public final class EntryCheck {

  private EntryCheck() {}

  /** Why an entry was not entered; {@code null} from {@link #check} when it may be. */
  public enum Refusal {
    /** The entry is filed under another code than the one asked: a directory answer not for this ask. */
    OTHER_CODE,
    /** The entry is for the other role (merchant or courier). */
    WRONG_ROLE,
    /** The company's door is shut ({@code open: no}). */
    CLOSED,
    /** The entry's min-app is above this app's version. */
    APP_TOO_OLD
  }

  /** The first check the entry fails, or {@code null} when it passes them all. */
  public static Refusal check(DirectoryEntry entry, String askedCode, String role, Version appVersion) {
    // The code is compared exactly; callers ask with a code that already passed isCode.
    if (!entry.code.equals(askedCode)) return Refusal.OTHER_CODE;
    if (!entry.role.equals(role)) return Refusal.WRONG_ROLE;
    if (!entry.isOpen()) return Refusal.CLOSED;
    // An entry asking for exactly this version passes.
    if (entry.minApp.compareTo(appVersion) > 0) return Refusal.APP_TOO_OLD;
    return null;
  }
}
