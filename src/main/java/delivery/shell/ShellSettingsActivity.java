/*
 * Shows the settings screen for one place taken from the launching intent, with that place's
 * company look, a lock switch, an icon row, the version and links to notices, status and the
 * company list. onCreate builds the views and click handlers once; onStart redraws the lock and
 * icon rows each time the screen returns, unless the lock must cover it, in which case the screen
 * finishes; onStop reports leaving to AppLock.
 */
package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

/**
 * The shell's own settings: the app lock, the icon switch, and the way to notices, status and companies.
 */
public final class ShellSettingsActivity extends Activity {

    /**
     * Key written by from() and read back in onCreate.
     */
    static final String EXTRA_PLACE = "delivery.shell.extra.PLACE";

    /**
     * Set once in onCreate; company() loads this place's company from CompanyStore on each call.
     */
    private int place;

    private Switch lockSwitch;
    private TextView lockNote;
    private TextView iconText;
    private Button iconButton;
    private View iconNote;

    /** Shows this screen in the person's language. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    /** Opens the settings for the given place. */
    static Intent from(Activity from, int place) {
        return new Intent(from, ShellSettingsActivity.class).putExtra(EXTRA_PLACE, place);
    }

    private DirectoryEntry company() {
        return CompanyStore.load(this, place).entry;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        int pointed = getIntent().getIntExtra(EXTRA_PLACE, 0);
        // A missing extra reads as 0, and any value outside Places.SHARED to Places.MOST,
        // inclusive, becomes Places.SHARED.
        place = pointed >= Places.SHARED && pointed <= Places.MOST ? pointed : Places.SHARED;
        // Only a fresh start reports a passed lock; a recreation with saved state does not.
        if (saved == null) {
            AppLock.passed(this);
        }
        setContentView(R.layout.activity_settings);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.settings_root));
        CompanyLook.apply(this, company());
        lockSwitch = findViewById(R.id.settings_lock_switch);
        lockNote = findViewById(R.id.settings_lock_note);
        iconText = findViewById(R.id.settings_icon_text);
        iconButton = findViewById(R.id.settings_icon_button);
        iconNote = findViewById(R.id.settings_icon_note);

        ((TextView) findViewById(R.id.settings_version)).setText(getString(R.string.settings_version, "0.3.5"));
        findViewById(R.id.settings_notices).setOnClickListener(view ->
            startActivity(delivery.shell.NoticesActivity.of(this, place, false)));
        findViewById(R.id.settings_status).setOnClickListener(view ->
            startActivity(delivery.shell.AppStatusActivity.of(this, place)));

        View companies = findViewById(R.id.settings_companies);
        companies.setVisibility(Companies.several() ? View.VISIBLE : View.GONE); // a lone shop has no picker
        companies.setOnClickListener(view ->
            startActivity(new Intent(this, delivery.shell.CompaniesActivity.class)));
    }

    /** Leaving the screen is reported to the lock. */
    @Override
    protected void onStop() {
        AppLock.wentAway(this);
        super.onStop();
    }

    /** Leaves when the lock must cover the app; otherwise redraws the lock and icon rows. */
    @Override
    protected void onStart() {
        super.onStart();
        // Finishing here, before the rows are drawn, leaves nothing of the settings visible behind
        // the lock.
        if (AppLock.mustCover(this)) {
            finish();
            return;
        }
        showLock();
        showIcon();
    }

    private void showLock() {
        boolean on = AppLock.isOn(this);
        boolean fingerEnrolled = Unlocker.fingerEnrolled(this);
        // The listener is removed first so that setChecked below does not fire it and call
        // AppLock.set again.
        lockSwitch.setOnCheckedChangeListener(null);
        lockSwitch.setChecked(on);
        lockSwitch.setEnabled(on || fingerEnrolled); // can always turn the lock off; turning it on now takes a finger
        lockNote.setVisibility(on || fingerEnrolled ? View.GONE : View.VISIBLE);
        lockSwitch.setOnCheckedChangeListener((button, want) -> {
            // A request to turn the lock on without an enrolled finger is stored as off, and the
            // redraw then shows the stored state.
            AppLock.set(this, want && Unlocker.fingerEnrolled(this));
            showLock();
        });
    }

    private void showIcon() {
        // The row has three cases: a company icon is already shown (offer going back), this
        // company has an alias (offer switching), or neither (text only).
        String companyAlias = IconSwitch.aliasOf(company());
        String currentAlias = IconSwitch.shownAlias(this);

        if (currentAlias != null) {
            iconText.setText(R.string.settings_icon_company_on);
            iconButton.setText(R.string.settings_icon_back);
            // Each button press changes the icon, then showIcon rebuilds the row from the new
            // state.
            iconButton.setOnClickListener(view -> {
                IconSwitch.useAppIcon(this);
                showIcon();
            });
        } else if (companyAlias != null) {
            iconText.setText(R.string.settings_icon_can);
            iconButton.setText(R.string.icon_offer_yes);
            iconButton.setOnClickListener(view -> {
                IconSwitch.useCompanyIcon(this, companyAlias);
                showIcon();
            });
        } else {
            iconText.setText(R.string.settings_icon_none);
        }

        // With neither alias there is nothing to press, so both the button and its note are
        // hidden.
        boolean drawn = currentAlias != null || companyAlias != null;
        iconButton.setVisibility(drawn ? View.VISIBLE : View.GONE);
        iconNote.setVisibility(drawn ? View.VISIBLE : View.GONE);
    }
}
