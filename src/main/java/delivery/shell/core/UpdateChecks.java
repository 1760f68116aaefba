/*
 * Stateless comparison that reports the first check to fail, in the order size, hash, signer, so a
 * wrong size hides a wrong hash.
 */
package delivery.shell.core;

/*
 * The decision behind every adopted app update: the byte count, the hash and the signer
 * have to match what the version file announces and what is installed.
 */
public final class UpdateChecks {

  private UpdateChecks() {}

  /** Why an app was not taken; {@code null} from {@link #check} when it was adopted. */
  public enum Refusal {
    SIZE,
    HASH,
    SIGNER
  }

  /**
   * Compares the version file to what is measured and what is signed. {@code null}
   * means: adopt. A {@code null} signer is refused.
   */
  public static Refusal check(
      VersionFile vf, long actualSize, String actualSha256, String signer, String installedSigner) {
    if (actualSize != vf.size) return Refusal.SIZE;
    if (!vf.sha256.equals(actualSha256)) return Refusal.HASH;
    if (signer == null) return Refusal.SIGNER;
    // The signer must equal both the installed app's signer and the announced one; a null
    // installedSigner is refused as well.
    if (!signer.equals(installedSigner) || !signer.equals(vf.signerSha256)) return Refusal.SIGNER;
    return null;
  }
}
