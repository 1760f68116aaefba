package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;

import delivery.shell.core.Places;

/**
 * How many switched-on notices a place lost because the phone would not show them, kept until
 * the phone shows notices again. The status screen shows the count.
 */
final class NoticeHealth {

    /** Per place, through Places.preferences. */
    static final String PREFERENCES = "notice-health";
    private static final String DROPPED = "dropped";

    private NoticeHealth() {
    }

    private static SharedPreferences of(Context context, int place) {
        return ProcessPreferences.of(context, Places.preferences(PREFERENCES, place));
    }

    /** Counts {@code n} notices the phone blocked; the first of a spell is told to the phone log. */
    static synchronized void dropped(Context context, int place, int n) {
        if (n <= 0) return;
        int before = droppedCount(context, place);
        of(context, place).edit().putInt(DROPPED, before + n).apply();
        // Told once per spell, so a phone that blocks every notice does not fill the small log;
        // healed() starts a new spell.
        if (before == 0) {
            PhoneLog.add(context, place, PhoneLog.NOTICES_FAILING,
                    "notices blocked by the phone, dropped " + n);
        }
    }

    /** How many were dropped since the phone last showed notices. */
    static int droppedCount(Context context, int place) {
        return of(context, place).getInt(DROPPED, 0);
    }

    /** The phone shows notices again: the count starts over. */
    static void healed(Context context, int place) {
        if (droppedCount(context, place) == 0) return;
        of(context, place).edit().remove(DROPPED).apply();
    }
}
