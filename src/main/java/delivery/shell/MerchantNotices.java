package delivery.shell;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The merchant's twin of OnDuty for notices: each place asks its company's road for new notices,
 *  from a screen now and then and from the place's NoticeJob, and shows them in the shade. */
final class MerchantNotices {

    private MerchantNotices() {}

    /** The notice route of the company's API. */
    static final String PATH = "/api/merchant/notices";

    /** Per place, through Places.preferences. */
    static final String PREFERENCES = "notices";
    private static final String NOTICE_MARK = "noticeMark";
    private static final String SESSION_COOKIE = "sessionCookie";

    /** The least time between two fetches started from a screen, per place. */
    private static final long ASK_EVERY_MS = 60_000;

    /** How often the job asks: the shortest period JobScheduler keeps. */
    private static final long JOB_EVERY_MS = 15 * 60 * 1000;

    /** The posting seam, replaceable in tests. */
    interface Road {
        OnDutyRoad.Reply send(String origin, String body) throws IOException;
    }

    static Road road = (origin, body) -> OnDutyRoad.postTo(origin, PATH, body);

    /** Where the fetches run. Swapped in tests. */
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();
    static Executor work = BACKGROUND;

    /** When each place last started a fetch from a screen, on elapsedRealtime. Starting one
     *  interval back lets the first screen of a process ask at once. */
    private static final long[] lastAskElapsed = {
            -ASK_EVERY_MS, -ASK_EVERY_MS, -ASK_EVERY_MS, -ASK_EVERY_MS, -ASK_EVERY_MS, -ASK_EVERY_MS };

    private static SharedPreferences of(Context context, int place) {
        return ProcessPreferences.of(context, Places.preferences(PREFERENCES, place));
    }

    /** The mark of the last notice shown; -1 = none yet. */
    private static long noticeMark(Context context, int place) {
        return of(context, place).getLong(NOTICE_MARK, -1L);
    }

    /** The name of the session cookie the road named, or {@code null} when none is kept. */
    static String sessionCookie(Context context, int place) {
        return of(context, place).getString(SESSION_COOKIE, null);
    }

    /** One fetch for the place: the mark and the catalogue's tag go out, and the notices, the
     *  catalogue and the new mark the answer carries are taken in. Not for the main thread. */
    static void fetch(Context context, int place, DirectoryEntry entry) {
        // The same mark goes out and is handed to show(), as in OnDuty.exchange.
        long markBefore = noticeMark(context, place);
        String tag = NoticeChoices.tag(context, place);
        OnDutyRoad.Reply reply;
        try {
            reply = road.send(entry.origin, new JSONObject()
                    .put("noticeMark", markBefore)
                    .put("kindsTag", tag == null ? JSONObject.NULL : tag).toString());
        } catch (IOException | JSONException | RuntimeException failed) {
            return; // nothing came back, so nothing was learnt
        }
        if (reply == null) return;
        // 401 and 403 end the session: the place's notices end and what was held is forgotten.
        if (reply.status == HttpURLConnection.HTTP_UNAUTHORIZED
                || reply.status == HttpURLConnection.HTTP_FORBIDDEN) {
            endAll(context, place);
            return;
        }
        // Any other status, or a body that does not read, keeps nothing.
        OnDutyAnswer said = reply.status == HttpURLConnection.HTTP_OK ? OnDutyAnswer.parseNotices(reply.body) : null;
        if (said == null || "RATE_LIMITED".equals(said.refused)) return;
        if (said.sessionCookie != null) {
            of(context, place).edit().putString(SESSION_COOKIE, said.sessionCookie).apply();
            PhoneLog.learnCookieName(context, place, said.sessionCookie);
        }
        /* The catalogue of kinds is kept before any notice is shown. */
        NoticeChoices.keepCatalogue(context, place, said.kindsTag, said.kinds);
        // A mark of -1 shows nothing and leaves the kept mark as it was.
        if (said.noticeMark >= 0) {
            PhoneNotices.show(context, place, entry, said.notices, markBefore);
            // The mark moves only after showing, so notices that failed to show come again.
            of(context, place).edit().putLong(NOTICE_MARK, said.noticeMark).apply();
        }
        schedule(context, place);
        PhoneLog.sendWaiting(context, place, entry);
        PushWake.register(context, place, entry);
    }

    /** From a screen: a fetch now and then, in the background. */
    static void consider(android.app.Activity activity, int place, DirectoryEntry entry) {
        Context app = activity.getApplicationContext();
        long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastAskElapsed[place] < ASK_EVERY_MS) return;
        // Without a cookie no fetch starts and the minute is not counted, as in OnDuty.consider.
        if (OnDutyRoad.cookieFor(entry.origin) == null) return;
        lastAskElapsed[place] = now;
        work.execute(() -> fetch(app, place, entry));
    }

    /** Books the place's NoticeJob, unless it is booked already: booking again would put its next
     *  run off. */
    static void schedule(Context context, int place) {
        Context app = context.getApplicationContext();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        if (jobs == null || jobs.getPendingJob(Places.noticeJobId(place)) != null) return;
        jobs.schedule(new JobInfo.Builder(Places.noticeJobId(place), Companies.noticeJob(app, place))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(JOB_EVERY_MS)
                .build());
    }

    /** Cancels the place's NoticeJob; what is kept stays. */
    static void stop(Context context, int place) {
        JobScheduler jobs = context.getApplicationContext().getSystemService(JobScheduler.class);
        if (jobs != null) jobs.cancel(Places.noticeJobId(place));
    }

    /** Ends the place's notices: its job, its cards in the shade, and what was kept for the
     *  signed-in person. */
    static void endAll(Context context, int place) {
        Context app = context.getApplicationContext();
        stop(app, place);
        PhoneNotices.removeAll(app, place);
        of(app, place).edit().remove(NOTICE_MARK).remove(SESSION_COOKIE).apply();
        PersonLanguage.forget(app, place);
        PhoneLog.forget(app, place);
    }

    /** Ends the place's notices when the kept session cookie is not one the document's origin
     *  holds. */
    static void checkSignedIn(Context context, int place, String documentOrigin) {
        String cookieName = sessionCookie(context, place);
        if (cookieName != null && !OnDutyRoad.holdsCookie(documentOrigin, cookieName)) {
            endAll(context, place);
        }
    }
}
