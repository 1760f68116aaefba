package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import delivery.shell.core.EntryFormatException;
import delivery.shell.core.EntryVerifier;
import delivery.shell.core.Places;
import delivery.shell.core.VersionFile;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.List;

/**
 * Whether this copy of the shell is behind, checked against a version file
 * signed with the same keys as the directory, through {@link EntryVerifier}.
 */
final class Updates {

    static final String PREFERENCES = "updates";
    private static final String LAST_ASKED = "last-asked-ms";
    private static final String OFFERED_VERSION = "offered-version";
    private static final String OFFERED_AT = "offered-at-ms";
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

    /** The keys the version file must be signed with. */
    @FunctionalInterface
    interface Keys {
        List<PublicKey> get() throws GeneralSecurityException;
    }

    static Keys keys = CompanyStore::keys;

    private Updates() {}

    /**
     * The signed version file from the directory, or null when it cannot be
     * read, is not signed by the keys or is for another app.
     */
    static VersionFile find() throws IOException {
        try {
            byte[] bytes = DirectoryClient.files.get(
                    UpdateDownload.url("https://directory.shell.example", "merchant.txt"), VersionFile.MAX_BYTES);
            byte[] signed = DirectoryClient.files.get(
                    UpdateDownload.url("https://directory.shell.example", "merchant.sig"), EntryVerifier.MAX_FILE);

            byte[] sig = EntryVerifier.signatureOf(signed);
            // A missing signature and a failed check both give null, like an unreadable file.
            if (sig == null || !EntryVerifier.verify(bytes, sig, keys.get())) {
                return null;
            }
            // The bytes are parsed only after the signature holds.
            VersionFile f = VersionFile.parse(bytes);
            // A properly signed file for another app is still refused.
            if (!"merchant".equals(f.app)) {
                return null;   // a version file for another app
            }
            return f;
        } catch (DirectoryClient.UnknownCode
                | GeneralSecurityException
                | EntryFormatException
                | IllegalArgumentException e) {
            // IOException is not caught here and reaches the caller.
            return null;
        }
    }

    static boolean isNewer(VersionFile f) {
        return f != null
                && f.isNewerThan(CompanyStore.appVersion(), 8);
    }

    /**
     * Looks for a newer version in the background, at most once a day unless
     * refreshed, and offers it once a day per version.
     *
     * A failure while looking is silently dropped.
     */
    static void maybeOffer(Activity from, boolean refresh) {
        SharedPreferences p = from.getApplicationContext()
                .getSharedPreferences(Places.preferences(PREFERENCES, Companies.placeOf(from)),
                        Context.MODE_PRIVATE);
        long nowMs = System.currentTimeMillis();
        long last = p.getLong(LAST_ASKED, 0);
        // Without a refresh, the directory is asked at most once a day.
        if (!refresh && last != 0 && nowMs >= last && nowMs - last < ONE_DAY_MS) {
            return;
        }
        // Stored before looking, so a failed look still counts for the day.
        p.edit().putLong(LAST_ASKED, nowMs).apply();

        // Created here so the offer screen is started on the main thread.
        Handler back = new Handler(Looper.getMainLooper());
        DirectoryRefresh.work.execute(() -> {
            VersionFile f;
            try {
                f = find();
            } catch (IOException | RuntimeException e) {
                return;
            }
            if (!isNewer(f)) {
                return;
            }
            if (offeredToday(p, f, nowMs)) {
                return;
            }
            // Recorded before posting, so the offer counts as made even if the activity has gone
            // by then.
            p.edit()
                    .putString(OFFERED_VERSION, f.version.toString())
                    .putLong(OFFERED_AT, nowMs)
                    .apply();
            back.post(() -> {
                // The activity may have closed while the directory was asked.
                if (!from.isFinishing() && !from.isDestroyed()) {
                    from.startActivity(UpdateActivity.offer(from, f.version.toString()));
                }
            });
        });
    }

    private static boolean offeredToday(SharedPreferences p, VersionFile f, long nowMs) {
        long at = p.getLong(OFFERED_AT, 0);
        // A different version is offered at once, even within the same day.
        return f.version.toString().equals(p.getString(OFFERED_VERSION, null))
                && at != 0 && nowMs >= at && nowMs - at < ONE_DAY_MS;
    }

    /** Starts the screen that installs the update. */
    static void install(Activity from) {
        from.startActivity(new Intent(from, InstallActivity.class));
    }

    /** Whether the shell can install an update itself. */
    static boolean canInstallItself() {
        return true;
    }
}
