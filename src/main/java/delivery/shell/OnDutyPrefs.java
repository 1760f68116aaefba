package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;

import delivery.shell.core.AskPace;

/**
 * What the on-duty watch remembers between runs, in one small preferences file.
 */
final class OnDutyPrefs {

    /**
     * One file for every key below, so forgetAll clears them all together.
     */
    private static final String FILE = "on-duty";
    private static final String NOTICE_MARK = "noticeMark";
    private static final String LANDED_AT = "landedAt";
    private static final String SESSION_COOKIE = "sessionCookie";
    private static final String SETUP_OFFERED = "setupOffered";
    private static final String SETUP_OFFERED_AT = "setupOfferedAt";
    private static final String FOLLOWING = "following";
    private static final String NO_ROAD_UNTIL = "noRoadUntil";

    private OnDutyPrefs() {
    }

    private static SharedPreferences of(Context context) {
        // Always through the application context.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The notice mark; -1 = not yet set. */
    static long noticeMark(Context context) {
        // -1 rather than 0 marks "never set", so a stored mark of 0 still reads as set.
        return of(context).getLong(NOTICE_MARK, -1L);
    }

    static void setNoticeMark(Context context, long mark) {
        // apply() writes to disk in the background; reads in this process see the new value at
        // once.
        of(context).edit().putLong(NOTICE_MARK, mark).apply();
    }

    /** When the last landing was recorded.  0 = none. */
    static long landedAt(Context context) {
        return of(context).getLong(LANDED_AT, 0L);
    }

    static void setLandedAt(Context context, long at) {
        of(context).edit().putLong(LANDED_AT, at).apply();
    }

    /** The saved session cookie, or {@code null} when there is none. */
    static String sessionCookie(Context context) {
        return of(context).getString(SESSION_COOKIE, null);
    }

    static void setSessionCookie(Context context, String cookie) {
        of(context).edit().putString(SESSION_COOKIE, cookie).apply();
    }

    /** Has setup ever been offered?  False until it is set. */
    static boolean setupOffered(Context context) {
        return of(context).getBoolean(SETUP_OFFERED, false);
    }

    static void setSetupOffered(Context context) {
        of(context).edit().putBoolean(SETUP_OFFERED, true).apply();
    }

    /**
     * May the app offer setup?  True if it was never offered, or if {@link AskPace} says a daily
     * ask is due since it was last offered.
     */
    static boolean setupDue(Context context) {
        // The flag and the time come from separate calls, so a flag set without setupOfferedNow
        // leaves offeredAt at 0 when it reaches AskPace.
        if (!setupOffered(context)) return true;
        long offeredAt = of(context).getLong(SETUP_OFFERED_AT, 0L);
        return AskPace.dueDaily(offeredAt, System.currentTimeMillis());
    }

    /** Records that setup was offered just now. */
    static void setupOfferedNow(Context context) {
        // Only the time is stored; setSetupOffered must be called as well, or setupDue keeps
        // answering true.
        of(context).edit().putLong(SETUP_OFFERED_AT, System.currentTimeMillis()).apply();
    }

    /** Whether the watch is turned on. */
    static boolean following(Context context) {
        return of(context).getBoolean(FOLLOWING, false);
    }

    static void setFollowing(Context context, boolean following) {
        of(context).edit().putBoolean(FOLLOWING, following).apply();
    }

    /** The moment until which no request is made.  0 = no pause. */
    static long noRoadUntil(Context context) {
        return of(context).getLong(NO_ROAD_UNTIL, 0L);
    }

    static void setNoRoadUntil(Context context, long until) {
        of(context).edit().putLong(NO_ROAD_UNTIL, until).apply();
    }

    /** Forget one session's mark, landing time and cookie, keeping the rest. */
    static void forgetTheSession(Context context) {
        // One edit, so the three removals land together; the following flag, the setup keys and
        // the pause survive.
        of(context).edit()
                .remove(NOTICE_MARK)
                .remove(LANDED_AT)
                .remove(SESSION_COOKIE)
                .apply();
    }

    /** Forget everything in the file. */
    static void forgetAll(Context context) {
        of(context).edit().clear().apply();
    }
}
