/*
 * Shows the phone's own state as a list of status lines and lets the courier send a short code of
 * those facts to the phone log. `lines()` gathers every fact: company, WebView engine, server,
 * notices and blocked notice kinds, dropped notices, location, battery, the maker step and camera.
 * Both `draw()` and `facts()` rebuild from `lines()`, so the screen and the sent code come from
 * the same checks. The server line starts as "asking". `onCreate` hands a health check to `work`,
 * which posts the answer back to the main thread in `serverAnswers` and redraws. `onResume`
 * redraws, so a fix made in the phone's settings shows on return.
 */
package delivery.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.MakerSwitch;
import delivery.shell.core.Places;
import delivery.shell.core.WebViewVersion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * App status: the phone's own state, line by line, with a one-tap fix where there is one, and a
 * short code of plain facts ("notices=no") that the courier can send to the phone log.
 *
 * Whether the company's server answers is asked of its origin's health endpoint, only when a
 * company is set.
 */
public final class AppStatusActivity extends Activity {

    /**
     * The place number the screen reads its company, language and notice choices from; values
     * outside `Places.SHARED..Places.MOST` fall back to `Places.SHARED`.
     */
    static final String EXTRA_PLACE = "delivery.shell.extra.PLACE";

    /** Can this phone reach the company's server? Replaceable so tests open no socket. */
    interface Health { boolean answers(String origin); }

    /**
     * Called on the `work` thread, never on the main thread, so an implementation may block.
     */
    static Health health = AppStatusActivity::askHealth;

    /** Runs the health check on a new thread. */
    static Executor work =
            runnable -> new Thread(runnable, "status-health").start();

    private int place;
    /**
     * Null until the health check answers, which shows as state 0. With no company set the check
     * never starts, so it stays null.
     */
    private Boolean serverAnswers;

    static Intent of(Context context, int place) {
        return new Intent(context, AppStatusActivity.class).putExtra(EXTRA_PLACE, place);
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int asked = getIntent().getIntExtra(EXTRA_PLACE, 0);
        // A missing extra reads as 0 and is then range-checked like any other value; for example,
        // `Places.MOST + 1` becomes `Places.SHARED`.
        place = asked >= Places.SHARED && asked <= Places.MOST ? asked : Places.SHARED;
        setContentView(R.layout.activity_status);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.status_root));
        DirectoryEntry brand = CompanyStore.load(this, place).entry;
        CompanyLook.apply(this, brand);

        findViewById(R.id.status_send).setOnClickListener(v -> send());

        if (brand != null) {
            // Made before the work starts so the result is posted back to the main thread;
            // `serverAnswers` is only written there.
            Handler main = new Handler(Looper.getMainLooper());
            String origin = brand.origin;
            work.execute(() -> {
                boolean answers = health.answers(origin);
                main.post(() -> {
                    serverAnswers = answers;
                    // The check can end after the screen is closed, and drawing then would touch
                    // views of a finished activity.
                    if (!isFinishing() && !isDestroyed()) {
                        draw();
                    }
                });
            });
        }
    }

    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    /** One status line: its key, its text, where it stands, and its fix (null when none). */
    static final class Line {
        final String key;
        final String text;
        /** 1 = good, 0 = not known yet or to confirm, -1 = needs attention. */
        final int state;
        final Runnable fix;

        Line(String key, String text, int state, Runnable fix) {
            this.key = key;
            this.text = text;
            this.state = state;
            this.fix = fix;
        }
    }

    /** Whether a permission is granted, without asking for it. */
    private boolean holds(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the location lines belong to this build's delivery mode. */
    private static boolean courier() {
        return "courier".equals("merchant");
    }

    List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        DirectoryEntry entry = CompanyStore.load(this, place).entry;
        boolean ar = PersonLanguage.arabic(this, place);

        // The version line is always good; `facts()` replaces its value with the version text
        // itself.
        lines.add(new Line("version", getString(R.string.status_version, "0.3.5"), 1, null));
        // No company gives a dash and needs attention; the company name follows the person's
        // language.
        lines.add(new Line("company", getString(R.string.status_company,
                entry == null ? "—" : (ar ? entry.nameAr : entry.nameEn)),
                entry == null ? -1 : 1, null));

        String engine = engineVersion();
        // `WebViewVersion.isNewEnough` with 111 decides between good and needs attention; there is
        // no fix for this line.
        lines.add(new Line("engine", getString(R.string.status_engine, engine != null ? engine : "—"),
                WebViewVersion.isNewEnough(engine, 111) ? 1 : -1, null));

        // Three ways: null is asking (0), true is yes (1), false is no (-1).
        lines.add(new Line("server", getString(serverAnswers == null ? R.string.status_server_asking
                        : serverAnswers ? R.string.status_server_yes : R.string.status_server_no),
                serverAnswers == null ? 0 : serverAnswers ? 1 : -1, null));

        boolean mayShow = PhoneNotices.mayShow(this);
        // The fix is offered only when notices can't be shown.
        lines.add(new Line("notices", getString(mayShow ? R.string.status_notices_yes : R.string.status_notices_no),
                mayShow ? 1 : -1, mayShow ? null : this::fixNotices));

        /* Only the kinds that are switched on here and blocked by the phone. */
        for (NoticeChoices.Kind kind : NoticeChoices.kinds(this, place)) {
            // The key carries the kind, so each blocked kind gets its own row tag; `facts()`
            // writes them all as plain "kind".
            if (NoticeChoices.isOn(this, place, kind.kind) && PhoneNotices.channelBlocked(this, kind.kind)) {
                lines.add(new Line("kind:" + kind.kind,
                        getString(R.string.status_kind_blocked, kind.title(ar)), -1,
                        () -> SettingsDoors.open(this, SettingsDoors.channel(this, kind.kind))));
            }
        }

        int dropped = NoticeHealth.droppedCount(this, place);
        // The line appears only when at least one notice was dropped, and shares the notices fix.
        if (dropped > 0) {
            lines.add(new Line("dropped", getString(R.string.status_dropped, dropped), -1, this::fixNotices));
        }

        if (courier()) {
            /* Location at all, and location in the background (not asked below Android 10). */
            boolean granted = holds(Manifest.permission.ACCESS_FINE_LOCATION)
                    || holds(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Below Android 10 there is no separate background permission, so it counts as held.
            boolean always = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || holds(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            lines.add(new Line("place", getString(granted ? R.string.status_place_yes : R.string.status_place_no),
                    granted ? 1 : -1, granted ? null : this::openAppSettings));
            lines.add(new Line("always", getString(always ? R.string.status_always_yes : R.string.status_always_no),
                    always ? 1 : -1, always ? null : this::openAppSettings));
        }

        boolean battery = OnDuty.batteryExempt(this);
        lines.add(new Line("battery", getString(battery ? R.string.status_battery_yes : R.string.status_battery_no),
                battery ? 1 : -1, battery ? null : this::openAppSettings));

        /* The phone maker's extra step, when this phone has one. */
        MakerSwitch.Maker maker = MakerStep.maker();
        if (maker != null) {
            // State 0 makes the button read "confirm". Tapping first records the step as shown,
            // then opens the maker's page.
            lines.add(new Line("maker", getString(R.string.status_maker),
                    0, () -> { MakerStep.shown(this); MakerStep.open(this, maker); }));
        }

        boolean camera = holds(Manifest.permission.CAMERA);
        lines.add(new Line("camera", getString(camera ? R.string.status_camera_yes : R.string.status_camera_no),
                camera ? 1 : -1, camera ? null : this::openAppSettings));
        return lines;
    }

    /** Blocked notices: ask again when the permission is missing, else open the notification settings. */
    private void fixNotices() {
        // A missing permission is asked for again. Otherwise the permission is held and the block
        // is in the phone's notification settings.
        if (NoticesAsk.missing(this)) {
            startActivity(NoticesAsk.of(this, place));
        } else {
            SettingsDoors.open(this, SettingsDoors.appNotifications(this));
        }
    }

    /** Opens the app's own settings page. */
    private void openAppSettings() {
        SettingsDoors.open(this, SettingsDoors.appDetails(this));
    }

    private void draw() {
        LinearLayout list = findViewById(R.id.status_lines);
        // Cleared first so that each redraw replaces the rows instead of adding to them.
        list.removeAllViews();
        for (Line line : lines()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // The key as tag lets a row be found by what it reports.
            row.setTag(line.key);
            row.setPadding(0, dp(8), 0, dp(8));
            TextView text = new TextView(this, null, 0, R.style.ShellBody);
            // Filled, half and empty circles mark good, to confirm and needs attention.
            text.setText(getString(R.string.status_line,
                    line.state > 0 ? "●" : line.state == 0 ? "◐" : "○", line.text));
            text.setTextColor(getColor(line.state > 0 ? R.color.shell_good
                    : line.state == 0 ? R.color.shell_notice : R.color.shell_problem));
            row.addView(text);
            if (line.fix != null) {
                Button fix = new Button(
                        this, null, 0, R.style.ShellButton_Quiet);
                // State 0 lines ask for confirmation rather than a fix.
                fix.setText(line.state == 0 ? R.string.status_confirm : R.string.status_fix);
                fix.setOnClickListener(v -> line.fix.run());
                row.addView(fix);
            }
            list.addView(row);
        }
    }

    /** The code: facts only, the company left out, at most 200 characters. */
    String facts() {
        StringBuilder code = new StringBuilder();
        for (Line line : lines()) {
            // The company is left out so its name never enters the code.
            if (line.key.equals("company")) {
                continue;
            }
            // For example, a camera line in state -1 becomes "camera=no".
            String value = line.state > 0 ? "ok" : line.state == 0 ? "ask" : "no";
            if (line.key.equals("version")) {
                value = "0.3.5";
            } else if (line.key.equals("engine")) {
                // When the engine can't be read, `String.valueOf` writes "null".
                value = String.valueOf(engineVersion());
            }
            // A space goes only between entries, e.g. "version=0.3.5 engine=null server=ask
            // notices=no …".
            code.append(code.length() == 0 ? "" : " ")
                    .append(line.key.startsWith("kind:") ? "kind" : line.key)
                    .append('=').append(value);
        }
        /* The phone's Android API level. */
        code.append(" android=").append(Build.VERSION.SDK_INT);
        // Anything past 200 characters is cut, so with many blocked kinds the trailing "android="
        // part can be lost.
        return code.length() > 200 ? code.substring(0, 200) : code.toString();
    }

    private void send() {
        // The code is rebuilt at the tap, so it reflects the state at that moment.
        PhoneLog.add(this, place, PhoneLog.STATUS, facts());
        TextView done = findViewById(R.id.status_sent);
        done.setText(R.string.status_sent);
        done.setVisibility(View.VISIBLE);
    }

    private String engineVersion() {
        try {
            // Reading the default user agent can throw; null then shows as a dash and fails the
            // version check.
            return WebViewVersion.fromUserAgent(WebSettings.getDefaultUserAgent(this));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; for example, 8 dp at density 2.75 gives 22 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The real check, off the main thread: only a 200 counts, redirects are not followed. */
    static boolean askHealth(String origin) {
        HttpURLConnection connection = null;
        try {
            // The health path is appended to the origin exactly as stored.
            connection = (HttpURLConnection) new URL(origin + "/api/health").openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // A redirect is not followed, so any 3xx counts as not answering.
            connection.setInstanceFollowRedirects(false);
            // Each timeout is five seconds; a timeout throws an `IOException` and counts as no.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) {
                // The connection is released on every path, including failure.
                connection.disconnect();
            }
        }
    }
}
