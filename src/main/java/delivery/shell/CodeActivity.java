package delivery.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

import java.io.IOException;
import java.util.Locale;

/**
 * The screen that finds a company by its code: the person types the code, the directory is
 * asked, and the company found is shown for confirmation before it is kept.
 */
public final class CodeActivity extends Activity {

    static final String ACTION_CHANGE_COMPANY = "delivery.shell.action.CHANGE_COMPANY";
    static final String ACTION_ADD_COMPANY = "delivery.shell.action.ADD_COMPANY";
    /** The first run: the publisher's draw-in plays over the screen. */
    static final String EXTRA_START_SCREEN = "start-screen";
    /** The name of a {@link DirectoryLookup.Problem} whose line is shown at once. */
    static final String EXTRA_PROBLEM = "delivery.shell.extra.PROBLEM";
    /** With WRONG_ROLE: the place whose company may be wiped. */
    static final String EXTRA_WIPE_PLACE = "delivery.shell.extra.WIPE_PLACE";

    private View askPanel;
    private View confirmPanel;
    private EditText field;
    private TextView message;
    private View progress;
    private Button go;

    /** The company on the confirm panel, or {@code null} while the field is shown. */
    private DirectoryLookup.Outcome found;

    /** Shows this screen in the person's language. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    /**
     * The installed page engine's version, or {@code null} when the phone will not say.
     */
    static String engineVersion(Context context) {
        // The engine's package can only be asked for from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        try {
            PackageInfo engine = WebView.getCurrentWebViewPackage();
            return engine == null ? null : engine.versionName;
        } catch (RuntimeException noAnswer) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_code);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.code_root));
        askPanel = findViewById(R.id.code_ask_panel);
        confirmPanel = findViewById(R.id.code_confirm_panel);
        field = findViewById(R.id.code_field);
        message = findViewById(R.id.code_message);
        progress = findViewById(R.id.code_progress);
        go = findViewById(R.id.code_continue);
        go.setOnClickListener(view -> lookUp());
        findViewById(R.id.company_open).setOnClickListener(view -> keep());
        // "Other" goes back to the field with the code still in it.
        findViewById(R.id.company_other).setOnClickListener(view -> askAgain());

        String problem = getIntent().getStringExtra(EXTRA_PROBLEM);
        for (DirectoryLookup.Problem one : DirectoryLookup.Problem.values()) {
            if (one.name().equals(problem)) say(lineOf(one));
        }
        // What follows happens once, not again when the screen is recreated.
        if (state != null) return;

        if (getIntent().getBooleanExtra(EXTRA_START_SCREEN, false)) {
            new StartScreen(this, findViewById(R.id.start_screen), null)
                    .drawIn(StartLook.publisher(this, true));
        }
        if (DirectoryLookup.Problem.WRONG_ROLE.name().equals(problem)
                && getIntent().hasExtra(EXTRA_WIPE_PLACE)) {
            askToWipe(getIntent().getIntExtra(EXTRA_WIPE_PLACE, 0));
        }
        if (ACTION_CHANGE_COMPANY.equals(getIntent().getAction())) {
            Shortcuts.used(this);
            warnBeforeChanging();
        }
    }

    /** The kept company is for the other role: it may be wiped, or kept as it is. */
    private void askToWipe(int place) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wrong_role_title)
                .setMessage(R.string.problem_wrong_role)
                .setPositiveButton(R.string.wrong_role_wipe, (dialog, choice) -> {
                    CompanyWipe.wipe(this, place);
                    say(null);
                })
                .setNegativeButton(R.string.wrong_role_ok, null)
                .show();
    }

    /**
     * A changed company replaces the one of place 0; the person is warned first, and "no" leaves
     * it as it is.
     */
    private void warnBeforeChanging() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_company)
                .setMessage(R.string.change_company_warning)
                .setPositiveButton(R.string.change_company_yes, null)
                .setNegativeButton(R.string.change_company_no, (dialog, choice) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /** Checks what was typed and, when it can be a code, asks the directory off the main thread. */
    private void lookUp() {
        if (progress.getVisibility() == View.VISIBLE) return;
        String code = field.getText().toString().trim().toLowerCase(Locale.ROOT);
        // What cannot be a code never reaches the network.
        if (!DirectoryEntry.isCode(code)) {
            say(getString(R.string.code_not_a_code));
            return;
        }
        say(null);
        progress.setVisibility(View.VISIBLE);
        go.setEnabled(false);
        Context app = getApplicationContext();
        new Thread(() -> {
            DirectoryLookup.Outcome outcome = DirectoryLookup.find(app, code);
            runOnUiThread(() -> show(outcome));
        }, "code-lookup").start();
    }

    /**
     * What the lookup found: a problem's line, the update screen for a company that wants a newer
     * app, or the company to confirm.
     */
    void show(DirectoryLookup.Outcome outcome) {
        // A lookup can answer after the screen has started finishing.
        if (isFinishing() || isDestroyed()) return;
        progress.setVisibility(View.GONE);
        go.setEnabled(true);
        if (outcome.problem == DirectoryLookup.Problem.APP_TOO_OLD && outcome.entry != null) {
            say(lineOf(outcome.problem));
            startActivity(UpdateActivity.required(this, outcome.entry, false));
            return;
        }
        if (outcome.problem != null) {
            say(lineOf(outcome.problem));
            return;
        }
        // Adding a company already kept in any place would give it two places.
        if (ACTION_ADD_COMPANY.equals(getIntent().getAction())) {
            for (int place = Places.SHARED; place <= Places.MOST; place++) {
                if (outcome.entry.code.equals(CompanyStore.keptCode(this, place))) {
                    say(getString(R.string.companies_held_already, nameOf(outcome.entry)));
                    return;
                }
            }
        }
        found = outcome;
        ((TextView) findViewById(R.id.company_name)).setText(nameOf(outcome.entry));
        ((TextView) findViewById(R.id.company_host)).setText(outcome.entry.host());
        ImageView logo = findViewById(R.id.company_logo);
        logo.setImageBitmap(outcome.logo == null ? null
                : BitmapFactory.decodeByteArray(outcome.logo, 0, outcome.logo.length));
        logo.setVisibility(outcome.logo == null ? View.GONE : View.VISIBLE);
        askPanel.setVisibility(View.GONE);
        confirmPanel.setVisibility(View.VISIBLE);
    }

    private void askAgain() {
        found = null;
        confirmPanel.setVisibility(View.GONE);
        askPanel.setVisibility(View.VISIBLE);
        field.requestFocus();
    }

    /** Keeps the confirmed company in its place, then opens that place's window. */
    private void keep() {
        if (found == null) return;
        DirectoryLookup.Outcome company = found;
        int place = place();
        if (place < 0) {
            askAgain();
            say(getString(R.string.companies_full));
            return;
        }
        // The place keeps its data when it already holds this code; otherwise it is cleared.
        Companies.takePlace(this, place, company.entry.code);
        try {
            CompanyStore.save(this, place, company.entryBytes, company.signatureFile,
                    company.fromDevDirectory);
        } catch (IOException notKept) {
            // Nothing was kept; the confirmation stays so "open" can be pressed again.
            return;
        }
        CompanyStore.keepLogo(this, place, company.logo);
        String alias = IconSwitch.aliasOf(company.entry);
        if (alias == null) {
            enter(place);
            return;
        }
        // The company's own launcher icon is offered; either answer goes on to its window.
        new AlertDialog.Builder(this)
                .setTitle(R.string.icon_offer_title)
                .setMessage(getString(R.string.icon_offer_text, nameOf(company.entry)))
                .setPositiveButton(R.string.icon_offer_yes,
                        (dialog, choice) -> IconSwitch.useCompanyIcon(this, alias))
                .setNegativeButton(R.string.icon_offer_no, null)
                .setOnDismissListener(dialog -> enter(place))
                .show();
    }

    /**
     * Where the company goes: a change replaces place 0; otherwise a free place where the phone
     * keeps companies apart (negative when every place is taken), else place 0.
     */
    private int place() {
        if (!ACTION_CHANGE_COMPANY.equals(getIntent().getAction()) && Companies.several()) {
            return Companies.freePlace(this);
        }
        return 0;
    }

    private void enter(int place) {
        Companies.open(this, place);
        finish();
    }

    /** Shows the line under the field, or hides it for {@code null}. */
    private void say(String line) {
        message.setText(line);
        message.setVisibility(line == null ? View.GONE : View.VISIBLE);
    }

    private String lineOf(DirectoryLookup.Problem problem) {
        switch (problem) {
            case UNKNOWN_CODE:
                return getString(R.string.problem_unknown_code);
            case NO_CONNECTION:
                return getString(R.string.problem_no_connection);
            case CLOSED:
                return getString(R.string.problem_closed);
            case WRONG_ROLE:
                return getString(R.string.problem_wrong_role);
            case APP_TOO_OLD:
                return getString(R.string.problem_app_too_old);
            default:
                return getString(R.string.problem_not_believed);
        }
    }

    /** The company's name in the screen's language. */
    private String nameOf(DirectoryEntry entry) {
        return PersonLanguage.arabic(this, PersonLanguage.screenPlace(this)) ? entry.nameAr : entry.nameEn;
    }
}
