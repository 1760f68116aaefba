package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import delivery.shell.core.Places;

import java.io.File;
import java.io.IOException;

/**
 * "Lock the app": whether the lock is on, and when the app was last left, so the lock screen can
 * decide whether it has to cover the app again.
 *
 * The switch is a file under filesDir; a flag in the shared preferences is only read to migrate it.
 */
final class AppLock {

    private AppLock() {}

    /** Plain Android preferences, not web storage. */
    static final String PREFERENCES = "app-lock";

    /** The switch is a file, not a flag. */
    private static final String ON_FILE = "app-lock.on";
    private static final String ON = "on";

    private static File onFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), ON_FILE);
    }

    /** The away clock of the place the screen belongs to (place 0 when not an activity). */
    private static SharedPreferences clock(Context context) {
        // Contexts that are not activities share place 0's clock, so a service or receiver reads
        // and writes that one.
        int place = context instanceof Activity ? Companies.placeOf((Activity) context) : Places.SHARED;
        return context.getApplicationContext().getSharedPreferences(
                Places.preferences(PREFERENCES, place), Context.MODE_PRIVATE);
    }

    private static final String AWAY_SINCE = "away-since-elapsed-ms";

    /** How long the app may be away before the lock covers it again: five minutes. */
    static final long AWAY_MS = 300_000L;

    /** Whether the lock is on. An old flag in the shared preferences is migrated to the file once
        and then removed. */
    static boolean isOn(Context context) {
        File file = onFile(context);
        if (file.exists()) {
            return true;
        }
        // The old flag lives in the unsuffixed preferences file, not the per-place file from
        // clock().
        SharedPreferences old = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!old.getBoolean(ON, false)) {
            return false;
        }
        // The file is written before the flag is removed. If the write fails, the flag stays, so
        // the next call tries the migration again.
        writeOn(file, true);
        if (file.exists()) old.edit().remove(ON).apply();
        return true;
    }

    /** Turns the switch, and starts the away clock at this moment. */
    static void set(Context context, boolean on) {
        writeOn(onFile(context), on);
        // Any old flag is removed, never written as false.
        context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().remove(ON).apply();
        // The clock starts at the switch, so turning the lock on does not cover the app until it
        // has been away for AWAY_MS.
        clock(context).edit().putLong(AWAY_SINCE, SystemClock.elapsedRealtime()).apply();
    }

    /** A failed write leaves the switch where it was instead of throwing. */
    private static void writeOn(File file, boolean on) {
        try {
            if (on) {
                // The exists check makes an existing file count as written, since createNewFile
                // returns false for a file that is already there.
                if (!file.exists() && !file.createNewFile()) {
                    throw new IOException("the lock's switch could not be written");
                }
            } else if (file.exists() && !file.delete()) {
                throw new IOException("the lock's switch could not be cleared");
            }
        } catch (IOException ignored) {
        }
    }

    /** Called when the app goes to the background. */
    static void wentAway(Context context) {
        clock(context).edit().putLong(AWAY_SINCE, SystemClock.elapsedRealtime()).apply();
    }

    /** Must the lock screen cover the app? Only while the lock is on and the phone has a fingerprint
        or a screen lock; without either, the lock is switched off. */
    static boolean mustCover(Context context) {
        if (!isOn(context)) {
            return false;
        }
        // The switch really goes off here, so it stays off after a screen lock is set up again
        // until it is turned back on.
        if (!Unlocker.fingerEnrolled(context) && !Unlocker.phoneLocked(context)) {
            set(context, false);
            return false;
        }
        // No anchor, or an anchor in the future, counts as away.
        long away = clock(context).getLong(AWAY_SINCE, -1);
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime restarts at boot, so an anchor from before a reboot can be later than
        // now, and the app is covered. Example: away=300000, now=600000 gives 300000 >= AWAY_MS,
        // so it is covered.
        return away < 0 || away > now || now - away >= AWAY_MS;
    }

    /** Unlocked: the away clock starts again. */
    static void passed(Context context) {
        clock(context).edit().putLong(AWAY_SINCE, SystemClock.elapsedRealtime()).apply();
    }
}
