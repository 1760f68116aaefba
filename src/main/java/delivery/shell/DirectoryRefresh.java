package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import delivery.shell.core.AskPace;
import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.EntryFormatException;
import delivery.shell.core.EntryUpdate;
import delivery.shell.core.EntryVerifier;
import delivery.shell.core.LogoCheck;
import delivery.shell.core.Places;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Keeps a kept company's entry fresh on its own: asks the directory at most once a day, and after
 * a failure at most once an hour. A newer entry that is taken is saved and said to the screen;
 * a logo the entry names is fetched when it is missing.
 */
final class DirectoryRefresh {
    private DirectoryRefresh() {
    }

    static final String PREFERENCES = "directory-refresh";
    private static final String LAST_ASKED = "last-asked-ms";
    private static final String LAST_FAILED = "last-failed-ms";
    /** Keeps logo failures apart from entry ones. */
    private static final String LOGO_FAILED = "logo-failed-ms";

    /** How long a failed ask waits before the next one. */
    private static final long MIN_FAILURE_PITCH_MS = 60 * 60_000;

    interface Listener {
        /** Called on the main thread with an entry that was just taken and kept. */
        void taken(DirectoryEntry entry);
    }

    /** The slots being asked about right now, so one slot is never asked twice at once. */
    private static final Set<Integer> ASKING =
            Collections.synchronizedSet(new HashSet<>());

    /** Runs each piece of work on a new thread, away from the screen. Swappable for tests. */
    static final Executor ON_A_THREAD = runnable -> new Thread(runnable, "directory-refresh").start();

    static Executor work = ON_A_THREAD;

    /**
     * Asks the directory about the kept company, at most once per day — and at most once an hour
     * after a failure. The listener is called on the main thread, and only when a newer entry is
     * now kept. Failures are silent.
     */
    static void maybe(Context context, int slot, Listener listener) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(
                Places.preferences(PREFERENCES, slot), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!AskPace.dueDaily(prefs.getLong(LAST_ASKED, 0L), now)
                || !AskPace.due(prefs.getLong(LAST_FAILED, 0L), now, MIN_FAILURE_PITCH_MS)
                || !ASKING.add(slot)) {
            return;
        }
        // Bound to the main looper, so it can be made on any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        work.execute(() -> {
            try {
                Result result = ask(appContext, slot);
                long done = System.currentTimeMillis();
                if (result.failed) {
                    // LAST_ASKED is left as it was, so once the hour has passed the daily check
                    // still lets the next ask through.
                    prefs.edit().putLong(LAST_FAILED, done).apply();
                } else {
                    // A success clears the failure time, so only the daily pace applies.
                    prefs.edit().putLong(LAST_ASKED, done).remove(LAST_FAILED).apply();
                }
                if (result.taken != null && listener != null) {
                    handler.post(() -> listener.taken(result.taken));
                }
            } finally {
                // Released even when the ask throws, so a later call can claim the slot again.
                ASKING.remove(slot);
            }
        });
    }

    /**
     * Keeps the logo the entry names, fetching it when none that fits is kept; clears it for a
     * closed entry or one without a logo. A failed fetch is timed apart from the entry's asks.
     */
    static void keepLogo(Context context, int slot, DirectoryEntry entry) {
        // A closed entry, or one naming no logo, leaves no logo on the device.
        if (!entry.isOpen() || entry.logo == null) {
            CompanyStore.keepLogo(context, slot, null);
            return;
        }
        // keptLogo also drops a kept file that does not fit the entry.
        if (CompanyStore.keptLogo(context, slot, entry) != null) {
            return;
        }
        byte[] logo = null;
        try {
            logo = DirectoryClient.logo("https://directory.shell.example", entry.logo);
        } catch (IOException | DirectoryClient.UnknownCode | RuntimeException notFetched) {
            // the company is shown without a logo
        }
        // A failed fetch leaves `logo` null. Whatever LogoCheck refuses is cleared below and timed
        // as a logo failure.
        byte[] checked = LogoCheck.checked(entry, logo);
        CompanyStore.keepLogo(context, slot, checked);
        SharedPreferences prefs = context.getSharedPreferences(
                Places.preferences(PREFERENCES, slot), Context.MODE_PRIVATE);
        if (checked == null) {
            prefs.edit().putLong(LOGO_FAILED, System.currentTimeMillis()).apply();
        } else {
            prefs.edit().remove(LOGO_FAILED).apply();
        }
    }

    /** Whether an open format-two entry names a logo that is not kept. */
    static boolean logoMissing(Context context, int slot, DirectoryEntry entry) {
        // Only format-two entries are fetched a logo this way.
        return entry != null
                && entry.format == 2
                && entry.isOpen()
                && entry.logo != null
                && CompanyStore.keptLogo(context, slot, entry) == null;
    }

    /** Fetches a missing logo on the work thread, at most once an hour after a failed fetch. */
    static void logoAtAStart(Context context, int slot, DirectoryEntry entry) {
        Context appContext = context.getApplicationContext();
        // Runs on the caller's thread and reads the kept logo from disk there.
        if (!logoMissing(appContext, slot, entry)) return;
        SharedPreferences prefs = appContext.getSharedPreferences(
                Places.preferences(PREFERENCES, slot), Context.MODE_PRIVATE);
        if (!AskPace.due(prefs.getLong(LOGO_FAILED, 0L),
                System.currentTimeMillis(), MIN_FAILURE_PITCH_MS)) return;
        work.execute(() -> keepLogo(appContext, slot, entry));
    }

    /** The outcome of asking — a taken entry, already kept when it is set, or nothing. */
    private static final class Result {
        static final Result NOTHING_NEW = new Result(null, false);
        static final Result FAILED = new Result(null, true);

        final DirectoryEntry taken;
        /** Whether the ask failed, so the next one waits for the failure pace. */
        final boolean failed;

        Result(DirectoryEntry taken, boolean failed) {
            this.taken = taken;
            this.failed = failed;
        }
    }

    /** One ask end to end, on the work thread. */
    private static Result ask(Context appContext, int slot) {
        CompanyStore.Loaded loaded = CompanyStore.load(appContext, slot);
        // a refused entry is asked about too: the directory may have changed it since
        DirectoryEntry held = loaded.entry != null ? loaded.entry : loaded.refused;
        if (held == null || loaded.fromDevDirectory) {
            // Nothing believed is kept, so there is nothing to ask about.
            return Result.NOTHING_NEW;
        }
        try {
            DirectoryClient.Answer answer =
                    DirectoryClient.fetch("https://directory.shell.example", held.code);
            // verified first, parsed after
            byte[] signature = EntryVerifier.signatureOf(answer.signatureFile);
            if (signature == null
                    || !EntryVerifier.verify(answer.entryBytes, signature, CompanyStore.keys())) {
                // A bad signature counts as a failure, but a missing logo for the held entry is
                // still fetched.
                if (logoMissing(appContext, slot, held)) keepLogo(appContext, slot, held);
                return Result.FAILED;
            }
            DirectoryEntry fresh = DirectoryEntry.parse(answer.entryBytes);
            // Anything other than TAKE keeps the held entry as it is.
            if (EntryUpdate.decide(held, fresh) != EntryUpdate.Verdict.TAKE) {
                keepLogo(appContext, slot, held);
                return Result.NOTHING_NEW;
            }
            // Saved before the logo and before the listener, so whatever is shown has already been
            // kept.
            CompanyStore.save(appContext, slot, answer.entryBytes, answer.signatureFile, false);
            keepLogo(appContext, slot, fresh);
            String role = "merchant";
            if (!fresh.isOpen()) {
                if ("courier".equals(role)) {
                    OnDuty.stopFollowing(appContext);
                } else {
                    // a closed door ends the merchant's notices at once
                    MerchantNotices.stop(appContext, slot);
                }
            }
            return new Result(fresh, false);
        } catch (DirectoryClient.UnknownCode noLongerListed) {
            if (logoMissing(appContext, slot, held)) keepLogo(appContext, slot, held);
            return Result.NOTHING_NEW;
        } catch (IOException | GeneralSecurityException | EntryFormatException
                 | RuntimeException couldNotUseIt) {
            if (logoMissing(appContext, slot, held)) keepLogo(appContext, slot, held);
            return Result.FAILED;
        }
    }
}
