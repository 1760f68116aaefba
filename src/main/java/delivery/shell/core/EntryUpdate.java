/*
 * Decides whether an entry freshly fetched and verified from the directory replaces the one the
 * device holds for the same company. Only TAKE replaces it; every other verdict keeps the held
 * entry as it is. The fresh entry is taken as the directory's word on the company whatever the
 * offline checks will say of it (closed, other role, newer app), since the held one may itself be
 * refused and the directory may have changed it since. It is not taken when it changes nothing, nor
 * when it names another company or moves the company to another origin: the page's sign-in, its
 * notices and its wake-ups are bound to the held origin, and a refresh renews none of them, so a
 * moved company is taken only by entering its code again.
 */
package delivery.shell.core;

import java.util.Objects;

/** Whether a fresh entry replaces the held one; stateless. */
public final class EntryUpdate {

  private EntryUpdate() {}

  /** What happens to the held entry. */
  public enum Verdict {
    /** The fresh entry replaces the held one. */
    TAKE,
    /** The fresh entry says exactly what the held one says: nothing to keep or to tell. */
    SAME,
    /** The fresh entry is filed under another code than the held one. */
    OTHER_CODE,
    /** The fresh entry moves the company to another origin. */
    OTHER_ORIGIN
  }

  /** The verdict on {@code fresh} against {@code held}, checked in the order of the verdicts below TAKE. */
  public static Verdict decide(DirectoryEntry held, DirectoryEntry fresh) {
    if (!fresh.code.equals(held.code)) return Verdict.OTHER_CODE;
    if (!fresh.origin.equals(held.origin)) return Verdict.OTHER_ORIGIN;
    // Every field counts: a new name, colour, logo hash or format is a change to take.
    boolean same =
        fresh.format == held.format
            && fresh.nameEn.equals(held.nameEn)
            && fresh.nameAr.equals(held.nameAr)
            && fresh.role.equals(held.role)
            && fresh.isOpen() == held.isOpen()
            && fresh.minApp.equals(held.minApp)
            && Objects.equals(fresh.icon, held.icon)
            && Objects.equals(fresh.logo, held.logo)
            && Objects.equals(fresh.logoSha256, held.logoSha256)
            && fresh.accent == held.accent
            && fresh.onAccent == held.onAccent;
    return same ? Verdict.SAME : Verdict.TAKE;
  }
}
