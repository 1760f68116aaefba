package delivery.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import delivery.shell.core.AskPace;
import delivery.shell.core.BootRule;
import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Fix;
import delivery.shell.core.FixQueue;
import delivery.shell.core.Places;

import java.net.HttpURLConnection;
import java.util.Collections;

/** Being on duty: exchanging fixes and notices with the company's road, and
 *  starting the tracking when that is allowed. */
final class OnDuty {

    private OnDuty() {}

    /** What one exchange with the road came to. */
    enum Kind { LANDED, RATE_LIMITED, FAILED, SIGNED_OUT, NO_ROAD }

    /** The least time between two exchanges started from a screen. */
    private static final long ASK_EVERY_MS = 60_000;

    /** How long the road is left alone after it answered 404. */
    private static final long NO_ROAD_WAIT_MS = 15 * 60 * 1000;

    /** Where the exchanges run. Swapped in tests. */
    private static final java.util.concurrent.Executor BACKGROUND =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    static java.util.concurrent.Executor work = BACKGROUND;

    /** Whether location is granted and notices can be shown. */
    static boolean mayFollow(Context context) {
        boolean granted = context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
        /* The foreground service needs its notification, so following waits for
         * notices to be allowed. */
        return granted && PhoneNotices.mayShow(context);
    }

    /** Whether the tracking may be started from inside a job, decided by BootRule
     *  from the version, the location permissions, notices and the battery
     *  exemption. */
    static boolean mayFollowFromTheBackground(Context context) {
        // Before Android 10 there is no separate background permission, so this counts as granted
        // there.
        boolean always = android.os.Build.VERSION.SDK_INT
                < android.os.Build.VERSION_CODES.Q
                || context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean granted = context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
        return BootRule.mayStartFromAJob(android.os.Build.VERSION.SDK_INT,
                granted, always, PhoneNotices.mayShow(context), OnDuty.batteryExempt(context));
    }

    /** What one exchange with the road gave. */
    static final class Outcome {
        final Kind kind;
        final OnDutyAnswer answer;
        /** How many of the carried notices were shown, zero where none were. */
        final int rang;
        Outcome(Kind kind, OnDutyAnswer answer, int rang) {
            this.kind = kind;
            this.answer = answer;
            this.rang = rang;
        }
        /** Whether the road landed and asked for no more fixes. */
        boolean stop() {
            // answer is null for every kind but LANDED and RATE_LIMITED, which is why the kind is
            // checked first.
            return kind == Kind.LANDED && answer.stop;
        }
    }

    /** One exchange with the road: the chosen fixes and the notice mark go out,
     *  and what the answer carries is taken in. Not for the main thread. */
    static Outcome exchange(Context context, DirectoryEntry entry,
                            java.util.List<Fix> chosen, String consentedUrl) {
        // The mark is read before sending. The same mark goes out and is handed to show(), so both
        // use the mark from before this answer.
        long markBefore = OnDutyPrefs.noticeMark(context);
        // This exchange works on place 0 throughout: the tag, the catalogue, the log and the
        // language.
        String kindsTag = NoticeChoices.tag(context, Places.SHARED);
        OnDutyRoad.Reply reply = OnDutyRoad.send(entry.origin, FixQueue.body(chosen,
                markBefore, consentedUrl, kindsTag, System.currentTimeMillis()));
        /* Nothing came back, so nothing was learnt about the road. */
        if (reply == null) return new Outcome(Kind.FAILED, null, 0);
        // 401 and 403 both end the session: the tracking stops and everything held for the person
        // is forgotten.
        if (reply.status == HttpURLConnection.HTTP_UNAUTHORIZED
                || reply.status == HttpURLConnection.HTTP_FORBIDDEN) {
            endAll(context);
            return new Outcome(Kind.SIGNED_OUT, null, 0);
        }
        /* No road here: it is left alone for a while. */
        if (reply.status == HttpURLConnection.HTTP_NOT_FOUND) {
            // The wait is measured on elapsedRealtime, so changing the wall clock neither shortens
            // it nor stretches it.
            OnDutyPrefs.setNoRoadUntil(context,
                    SystemClock.elapsedRealtime() + NO_ROAD_WAIT_MS);
            return new Outcome(Kind.NO_ROAD, null, 0);
        }
        // Any other status, or a body that does not read, is FAILED and keeps nothing.
        OnDutyAnswer said = reply.status == HttpURLConnection.HTTP_OK ? OnDutyAnswer.parse(reply.body) : null;
        if (said == null) return new Outcome(Kind.FAILED, null, 0);
        // A rate-limited answer returns before anything is taken in: no cookie, catalogue,
        // notices, mark or landing time.
        if ("RATE_LIMITED".equals(said.refused)) {
            return new Outcome(Kind.RATE_LIMITED, said, 0);
        }
        /* A new session cookie is kept, even where the road refused the fixes. */
        if (said.sessionCookie != null) {
            OnDutyPrefs.setSessionCookie(context, said.sessionCookie);
            PhoneLog.learnCookieName(context, 0, said.sessionCookie);
        }
        /* The catalogue of kinds is kept before any notice is shown. */
        NoticeChoices.keepCatalogue(context, 0, said.kindsTag, said.kinds);
        int rang = 0;
        // A mark of -1 shows nothing and leaves the kept mark as it was.
        if (said.noticeMark >= 0) {
            rang = PhoneNotices.show(context, entry, said.notices, markBefore);
            // The mark moves only after showing. Where show() throws, the mark stays, and the same
            // notices can come again.
            OnDutyPrefs.setNoticeMark(context, said.noticeMark);
        }
        /* Only an answer that refused nothing counts as landed. */
        if (said.refused == null) {
            OnDutyPrefs.setLandedAt(context, System.currentTimeMillis());
        }
        // These run on every landed answer, including one whose fixes were refused.
        NoticeJob.schedule(context);
        PhoneLog.sendWaiting(context, 0, entry);
        PushWake.register(context, 0, entry);
        return new Outcome(Kind.LANDED, said, rang);
    }

    /** From a screen: an exchange now and then, and where the road says to go on,
     *  the tracking started or its setup offered. */
    static void consider(android.app.Activity activity, DirectoryEntry entry) {
        Context app = activity.getApplicationContext();
        long now = android.os.SystemClock.elapsedRealtime();
        // Nothing happens while the tracking already runs, within a minute of the last exchange
        // started here, or while the road is left alone after a 404.
        if (TrackingService.isRunning()
                || now - OnDuty.lastAskElapsed < OnDuty.ASK_EVERY_MS
                || AskPace.stillWaiting(OnDutyPrefs.noRoadUntil(app), now, NO_ROAD_WAIT_MS)) {
            return;
        }
        // Without a cookie no exchange starts and the minute is not counted, so a later screen may
        // try at once.
        if (OnDutyRoad.cookieFor(entry.origin) == null) return;
        // The time is stamped before the work is queued, so screens opened within the same minute
        // queue no more exchanges.
        OnDuty.lastAskElapsed = now;
        Handler home = new Handler(Looper.getMainLooper());
        work.execute(() -> {
            // This asks with no fixes and no consented URL, only to learn whether to go on.
            Outcome told = exchange(app, entry, Collections.emptyList(), null);
            if (told.kind == Kind.LANDED && !told.stop()) {
                // This is posted to the main thread. By then the activity may be finishing, and
                // startOrOffer checks that before starting anything from it.
                home.post(() -> startOrOffer(activity, app));
            }
        });
    }

    private static void startOrOffer(android.app.Activity activity, Context app) {
        if (mayFollow(app)) {
            TrackingService.start(app);
            /* The battery exemption is asked for where it is due today. */
            if (!batteryExempt(app) && MakerStep.batteryDueToday(app) && !activity.isFinishing()) {
                activity.startActivity(TrackingSetupActivity.battery(activity));
            }
        } else if (OnDutyPrefs.setupDue(app) && !activity.isFinishing()) {
            /* The setup is offered, and the offer noted. */
            OnDutyPrefs.setupOfferedNow(app);
            activity.startActivity(new android.content.Intent(activity,
                    TrackingSetupActivity.class));
        }
    }

    /** Whether the system's battery saver already leaves this app alone. */
    static boolean batteryExempt(Context context) {
        android.os.PowerManager power =
                context.getSystemService(android.os.PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Ends everything when the kept session cookie is not one the document's
     *  origin holds. */
    static void checkSignedIn(Context app, String documentOrigin) {
        String cookieName = OnDutyPrefs.sessionCookie(app);
        if (cookieName != null && !OnDutyRoad.holdsCookie(documentOrigin, cookieName)) {
            endAll(app);
        }
    }

    /** Whether the tracking runs, and if so when the road last landed. */
    static String[] trackingState(Context context) {
        if (TrackingService.isRunning()) {
            return new String[] { "running", "landedAt",
                    Long.toString(OnDutyPrefs.landedAt(context)) };
        }
        return new String[] { "stopped" };
    }

    /** Stops the tracking and forgets everything held for the signed-in person. */
    static void endAll(Context context) {
        Context app = context.getApplicationContext();
        TrackingService.stop(app);
        NoticeJob.cancel(app);
        PhoneNotices.removeAll(app);
        OnDutyPrefs.forgetTheSession(app);
        FixStore.forget(app);
        PersonLanguage.forget(app, Places.SHARED);
        PhoneLog.forget(app, Places.SHARED);
    }

    /** Stops the tracking and the notice job, on the main thread. */
    static void stopFollowing(Context context) {
        Context app = context.getApplicationContext();
        // Because this is posted, it may be called from any thread; the stop itself happens later,
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            TrackingService.stop(app);
            NoticeJob.cancel(app);
        });
    }

    /** Tests only. */
    static void resetForTests(Context context) {
        OnDutyRoad.sender = OnDutyRoad::post;
        work = BACKGROUND;
        lastAskElapsed = -ASK_EVERY_MS;
        NoticeJob.cancel(context);
        PhoneNotices.removeAll(context);
        OnDutyPrefs.forgetAll(context);
        FixStore.forget(context);
    }

    /**
     * This starts one interval back, so the first consider() after the process starts is never
     * held by the minute. At elapsed 5000: 5000 + 60000 ≥ 60000.
     */
    private static long lastAskElapsed = -OnDuty.ASK_EVERY_MS;

    /** Starts the service, in the foreground where Android asks for that; false
     *  where Android refused the start. */
    static boolean startService(Context context, android.content.Intent intent) {
        try {
            // From Android 8 a start from the background has to be a foreground one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (IllegalStateException | SecurityException refused) {
            // The system may refuse the start, for instance from the background. That refusal is
            // returned as false rather than thrown.
            return false;
        }
    }
}
