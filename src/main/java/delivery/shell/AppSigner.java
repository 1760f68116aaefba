package delivery.shell;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import delivery.shell.core.Hex;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signer of this app, or of an APK file, as the SHA-256 of its one signing certificate in hex,
 * read through the package manager.
 */
final class AppSigner {

    private AppSigner() {}

    interface Reader {
        /** Signer of this package, or null when the system won't say. */
        String own(Context context);

        /** Signer of an APK file, or null. */
        String archive(Context context, File apk);
    }

    private static int flags() {
        // From API 28 both flags are asked for; signerOf reads signingInfo there and the
        // signatures array only below 28.
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * One signer, or nothing: multiple signers, or anything but exactly one certificate, give null.
     */
    static String signerOf(PackageInfo info) {
        if (info == null) {
            return null;
        }
        Signature[] chain = null;
        // On 28 and up, a null signingInfo gives null; the signatures array is not consulted then.
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            SigningInfo signing = info.signingInfo;
            // Several signers leave chain null, so the result is null rather than one of them.
            if (!signing.hasMultipleSigners()) {
                chain = signing.getApkContentsSigners();
            }
        } else if (info.signatures != null) {
            chain = info.signatures;
        }
        if (chain == null || chain.length != 1 || chain[0] == null) {
            return null;
        }
        try {
            // 32 digest bytes give 64 hex characters.
            return Hex.encode(MessageDigest.getInstance("SHA-256").digest(chain[0].toByteArray()));
        } catch (NoSuchAlgorithmException impossible) {
            return null;
        }
    }

    static final Reader ANDROID = new Reader() {
        @Override public String own(Context context) {
            try {
                return signerOf(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), flags()));
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                return null;
            }
        }

        @Override public String archive(Context context, File apk) {
            try {
                return signerOf(context.getPackageManager()
                        .getPackageArchiveInfo(apk.getAbsolutePath(), flags()));
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    /** Where the reading comes from: the Android reader above by default; tests stand in. */
    static Reader reader = ANDROID;
}
