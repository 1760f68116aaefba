package delivery.shell;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

/**
 * Where a push service would wake a place's notices sooner than its job. This build carries no
 * push service: no outside service is asked anything, and the notices come from each place's
 * NoticeJob alone. Per place it keeps which company's road the place would be woken for.
 */
final class PushWake {

    /** Per place, through Places.preferences. */
    static final String PREFERENCES = "push";
    private static final String ORIGIN = "origin";

    private PushWake() {
    }

    private static SharedPreferences of(Context context, int place) {
        return ProcessPreferences.of(context, Places.preferences(PREFERENCES, place));
    }

    /** Readies waking in the app's own process. With no push service there is nothing to start,
     *  and nothing is scheduled. */
    static void start(Activity activity) {
        // Deliberately empty: this is where a push service would be started.
    }

    /** Notes that the place asks its company's road for notices, so the road it would be woken
     *  for is known. */
    static void register(Context context, int place, DirectoryEntry entry) {
        SharedPreferences prefs = of(context, place);
        // Written only when it changes, since every landed fetch calls this.
        if (!entry.origin.equals(prefs.getString(ORIGIN, null))) {
            prefs.edit().putString(ORIGIN, entry.origin).apply();
        }
    }

    /** Before the place's data is wiped: no wake job stays booked and nothing is kept for it. */
    static void removeBeforeTheWipe(Context context, int place) {
        JobScheduler jobs = context.getApplicationContext().getSystemService(JobScheduler.class);
        if (jobs != null) jobs.cancel(Places.wakeJobId(place));
        of(context, place).edit().clear().apply();
    }
}
