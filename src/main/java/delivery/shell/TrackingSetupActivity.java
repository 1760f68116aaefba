/*
 * Walks the person through the permissions and phone settings that tracking needs, one step per
 * screen. Every change of step goes through moveOn, which reads the current location,
 * background-location, notice, battery and maker-settings state and asks TrackingSteps.next for
 * the step after the one in the step field; DONE records that setup was offered and finishes. The
 * main button either requests a permission, whose result re-enters moveOn, or opens a settings
 * screen and sets awayInSettings so that onResume calls moveOn on return. The not-now button calls
 * moveOn directly.
 */
package delivery.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import delivery.shell.core.MakerSwitch;
import delivery.shell.core.TrackingSteps;

/**
 * Walks through the permissions and settings tracking needs, one step at a
 * time.
 *
 * @see TrackingSteps for the order.
 */
public final class TrackingSetupActivity extends Activity {

    /** Start at the steps after location. */
    static final String EXTRA_BATTERY = "delivery.shell.extra.BATTERY";

    /**
     * Request codes for the three permission requests; the result handler does not tell them
     * apart, because moveOn reads every permission back itself.
     */
    private static final int REQUEST_PLACE = 11;
    private static final int REQUEST_ALWAYS = 12;
    private static final int REQUEST_NOTICES = 13;

    /**
     * Null until the first moveOn, and passed to TrackingSteps.next as the step just left.
     */
    private TrackingSteps.Step step;
    /** A settings screen was opened; move on when we come back. */
    private boolean awayInSettings;

    static Intent battery(Context context) {
        return new Intent(context, TrackingSetupActivity.class).putExtra(EXTRA_BATTERY, true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the person's language for the screen place, so every string
        // this screen loads follows that language.
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_setup);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.setup_root));
        CompanyLook.apply(this, CompanyStore.load(this).entry);

        findViewById(R.id.setup_go).setOnClickListener(view -> go());
        // Leaves the step unchanged and lets TrackingSteps.next choose from the current state, as
        // after a real attempt.
        findViewById(R.id.setup_not_now).setOnClickListener(view -> moveOn());

        // With EXTRA_BATTERY the walk is seeded with NOTICES as the step just left, instead of
        // null.
        step = getIntent().getBooleanExtra(EXTRA_BATTERY, false)
            ? TrackingSteps.Step.NOTICES : null;
        moveOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before moveOn, so a later resume without a settings visit does not advance
        // again.
        if (awayInSettings) {
            awayInSettings = false;
            moveOn();
        }
    }

    /** Package-visible: the step currently on screen. */
    TrackingSteps.Step currentStep() {
        return step;
    }

    private boolean holds(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean batteryExempt() {
        PowerManager power = getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void moveOn() {
        // Either precise or approximate location counts as having the place permission.
        boolean place = holds(Manifest.permission.ACCESS_FINE_LOCATION)
            || holds(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Below Android 10 there is no separate background-location permission, so this check
        // counts as passed.
        boolean always = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || holds(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        step = TrackingSteps.next(step, Build.VERSION.SDK_INT, place, always,
            PhoneNotices.mayShow(this), batteryExempt(),
            MakerStep.due(this));
        if (step == TrackingSteps.Step.DONE) {
            OnDutyPrefs.setSetupOffered(this);
            finish();
            return;
        }
        // Records the battery or maker step through MakerStep as soon as it is chosen for display.
        if (step == TrackingSteps.Step.BATTERY) MakerStep.batteryShown(this);
        else if (step == TrackingSteps.Step.MAKER) MakerStep.shown(this);

        // Index 0 is the title string and index 1 the body string.
        int[] words = wordsOf(step);
        ((TextView) findViewById(R.id.setup_title)).setText(words[0]);
        ((TextView) findViewById(R.id.setup_text)).setText(words[1]);
        // The battery and maker steps send the person to a settings screen.
        boolean settings = step == TrackingSteps.Step.BATTERY
            || step == TrackingSteps.Step.MAKER;
        ((Button) findViewById(R.id.setup_go))
            .setText(settings ? R.string.setup_open_settings : R.string.setup_go);
    }

    private static int[] wordsOf(TrackingSteps.Step step) {
        switch (step) {
            case PLACE:
                return new int[]{R.string.setup_place_title, R.string.setup_place_text};
            case ALWAYS:
                return new int[]{R.string.setup_always_title, R.string.setup_always_text};
            case NOTICES:
                return new int[]{R.string.setup_notices_title, R.string.setup_notices_text};
            case MAKER:
                MakerSwitch.Maker maker = MakerStep.maker();
                // With no maker known, the general maker title and the Samsung text are shown.
                return maker == null
                    ? new int[]{R.string.maker_title, R.string.maker_text_samsung}
                    : MakerStep.words(maker);
            default:
                return new int[]{R.string.setup_battery_title, R.string.setup_battery_text};
        }
    }

    private void go() {
        switch (step) {
            case PLACE:
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                }, REQUEST_PLACE);
                break;
            case ALWAYS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_ALWAYS);
                }
                break;
            case NOTICES:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !holds(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTICES);
                    break;
                }
                // The permission is there; notices may still be switched off in settings.
                awayInSettings = SettingsDoors.open(this, SettingsDoors.appNotifications(this));
                if (!awayInSettings) moveOn();
                break;
            case MAKER:
                MakerStep.shown(this);
                MakerSwitch.Maker maker = MakerStep.maker();
                // True only when a maker is known and MakerStep.open returns a non-null result;
                // otherwise moveOn runs at once.
                awayInSettings = maker != null && MakerStep.open(this, maker) != null;
                if (!awayInSettings) moveOn();
                break;
            default:
                awayInSettings = SettingsDoors.open(this, SettingsDoors.appDetails(this));
                if (!awayInSettings) moveOn();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // moveOn reads the permissions back itself.
        if (permissions.length > 0) moveOn();
    }
}
