package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import delivery.shell.core.AskPace;
import delivery.shell.core.Places;

/** The ask for notification permission: why this app wants to show anything,
 *  said before the system asks. */
public final class NoticesAsk extends Activity {

    static final String EXTRA_PLACE = "delivery.shell.extra.PLACE";

    /** Where this screen keeps when it last asked. */
    static final String PREFERENCES = "notices-ask";
    private static final String LAST_ASKED = "lastAsked";
    private static final String EVER_ASKED = "everAsked";
    /** Whether the system's dialog was ever requested. After that, a rationale the
     *  system no longer offers means it will not show the dialog again, and only
     *  its settings page is left. */
    private static final String EVER_REQUESTED = "everRequested";
    /**
     * This is matched in onRequestPermissionsResult, so only this screen's own request closes it.
     */
    private static final int REQUEST = 21;

    static Intent of(Context context, int place) {
        return new Intent(context, NoticesAsk.class).putExtra(EXTRA_PLACE, place);
    }

    private static SharedPreferences of(Context context) {
        return ProcessPreferences.of(context, PREFERENCES);
    }

    static boolean missing(Context context) {
        return android.os.Build.VERSION.SDK_INT
                        >= android.os.Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED;
    }

    /** Whether this screen has never been answered, neither gone through nor put
     *  off. */
    static boolean neverAsked(Context context) {
        return !of(context).getBoolean(EVER_ASKED, false);
    }

    /** Whether it is time to ask again: only while the permission is missing, and
     *  at the pace AskPace keeps for a daily ask. */
    static boolean mayAskNow(Context context) {
        if (!missing(context)) return false;
        long lastAsked = of(context).getLong(LAST_ASKED, 0L);
        return AskPace.dueDaily(lastAsked, System.currentTimeMillis());
    }

    /** The ask this moment calls for, if it does: where notices start on and
     *  nobody has been asked at all, or where a kind of notice is already wanted
     *  and it is time to ask again. */
    static Intent atAStart(Context context, int place) {
        /* Where notices may be shown, their health is told so. */
        if (PhoneNotices.mayShow(context)) NoticeHealth.healed(context, place);
        if (!missing(context)) return null;
        // Builds where notices start on ask once only, until the screen is first answered.
        // Otherwise the ask comes daily, and only once some kind is on.
        if ((NoticeChoices.startsOn() && neverAsked(context))
                || (NoticeChoices.anyOn(context, place) && mayAskNow(context))) {
            return of(context, place);
        }
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_setup);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.setup_root));
        int place = getIntent().getIntExtra(EXTRA_PLACE, 0);
        if (place < Places.SHARED || place > Places.MOST) place = Places.SHARED;
        CompanyLook.apply(this, CompanyStore.load(this, place).entry);

        ((android.widget.TextView) findViewById(R.id.setup_title))
                .setText(R.string.notices_ask_title);
        ((android.widget.TextView) findViewById(R.id.setup_text)).setText(
                NoticeChoices.startsOn() ? R.string.notices_ask_courier
                        : R.string.notices_ask_merchant);

        findViewById(R.id.setup_go).setOnClickListener(v -> ask());
        findViewById(R.id.setup_not_now).setOnClickListener(v -> {
            stamp();
            finish();
        });
    }

    /**
     * Going through and putting off both stamp. Either way the daily pace restarts and neverAsked
     * turns false.
     */
    private void stamp() {
        of(this).edit()
                .putLong(LAST_ASKED, System.currentTimeMillis())
                .putBoolean(EVER_ASKED, true)
                .apply();
    }

    private void ask() {
        // This is read before anything is written. On the very first request the system offers no
        // rationale either, so this flag, and not the rationale alone, tells a lasting refusal
        // apart.
        boolean requestedBefore = of(this).getBoolean(EVER_REQUESTED, false);
        stamp();
        if (android.os.Build.VERSION.SDK_INT
                        >= android.os.Build.VERSION_CODES.TIRAMISU
                && missing(this)) {
            /* Once requested, a system that offers no rationale shows no dialog any
             * more; the one thing that still works is its page. */
            if (requestedBefore && !shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS)) {
                SettingsDoors.open(this, SettingsDoors.appNotifications(this));
                finish();
                return;
            }
            // This is written before the request, so a dialog left without an answer still counts
            // as requested.
            of(this).edit().putBoolean(EVER_REQUESTED, true).apply();
            requestPermissions(new String[] {
                    android.Manifest.permission.POST_NOTIFICATIONS }, REQUEST);
            return;
        }
        // Below Android 13, or where the permission is already held, there is nothing to request.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] granted) {
        super.onRequestPermissionsResult(request, permissions, granted);
        // An empty result leaves the screen open, so the person can press again.
        if (request == REQUEST && permissions.length > 0) finish();
    }

    /** Tests only. */
    static void resetForTests(Context context) {
        of(context).edit().clear().apply();
    }
}
