package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference files that every process of the app reads alike. A place's window and notice job run
 * in the place's own process while the notices and status screens run in the app's, so a value one
 * process writes must be what the other reads next.
 */
final class ProcessPreferences {

    private ProcessPreferences() {
    }

    /** The named file, read again from storage where another process changed it since. */
    @SuppressWarnings("deprecation") // MODE_MULTI_PROCESS is the platform's only reload on change
    static SharedPreferences of(Context context, String name) {
        // Always through the application context, as OnDutyPrefs does.
        return context.getApplicationContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /** Empties the named file and deletes it. */
    static void delete(Context context, String name) {
        Context app = context.getApplicationContext();
        // Emptied first, so whoever still holds this process's copy reads nothing from it.
        of(app, name).edit().clear().commit();
        app.deleteSharedPreferences(name);
    }
}
