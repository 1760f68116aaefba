package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;

/**
 * The screen that asks for an update: either offered, or required by the
 * chosen company before it can be used.
 */
public final class UpdateActivity extends Activity {

    static final String EXTRA_COMPANY = "delivery.shell.extra.UPDATE_COMPANY";
    static final String EXTRA_VERSION = "delivery.shell.extra.UPDATE_VERSION";
    /** Whether the screen offers a way on to another company. */
    static final String EXTRA_HELD = "delivery.shell.extra.UPDATE_HELD";

    /** Whether the update is {@link #REQUIRED} or only an {@link #OFFER}. */
    static final String EXTRA_MODE = "delivery.shell.extra.UPDATE_MODE";
    static final String REQUIRED = "required";
    static final String OFFER = "offer";

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before any resource is read, so every string on this screen
        // comes in the language PersonLanguage picks for it.
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    /**
     * The launch for an update the company requires, naming the company in
     * the screen's language and the version it needs.
     */
    static Intent required(Context context, DirectoryEntry entry, boolean companiesWaiting) {
        // The company name is picked here in the same language the screen will use, so the screen
        // needs no directory entry to show it.
        boolean arabic = PersonLanguage.arabic(context, PersonLanguage.screenPlace(context));
        return new Intent(context, UpdateActivity.class)
                .putExtra(EXTRA_MODE, REQUIRED)
                .putExtra(EXTRA_COMPANY, arabic ? entry.nameAr : entry.nameEn)
                .putExtra(EXTRA_VERSION, entry.minApp.toString())
                .putExtra(EXTRA_HELD, companiesWaiting);
    }

    /** The launch for an update that is only offered. */
    static Intent offer(Context context, String version) {
        return new Intent(context, UpdateActivity.class)
                .putExtra(EXTRA_MODE, OFFER)
                .putExtra(EXTRA_VERSION, version);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_update);
        // Keeps the content clear of the system bars and the keyboard.
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.update_root));

        CompanyStore.Loaded loaded = CompanyStore.load(this);
        // When no company was accepted, the refused one still gives the screen its look.
        CompanyLook.apply(this, loaded.entry != null ? loaded.entry : loaded.refused);

        Intent launch = getIntent();
        String version = launch.getStringExtra(EXTRA_VERSION);
        TextView title = findViewById(R.id.update_title);
        TextView text = findViewById(R.id.update_text);
        Button update = findViewById(R.id.update_go);
        Button other = findViewById(R.id.update_other);

        // The update button shows only where the shell can install itself.
        boolean canInstall = Updates.canInstallItself();
        update.setText(R.string.update_now);
        // GONE rather than INVISIBLE, so the layout closes up around the missing button.
        update.setVisibility(canInstall ? View.VISIBLE : View.GONE);
        update.setOnClickListener(view -> Updates.install(this));

        // A missing or unknown mode is treated as required, since only OFFER takes this branch.
        if (OFFER.equals(launch.getStringExtra(EXTRA_MODE))) {
            // Nothing is owed, so the offer can be put off.
            title.setText(R.string.update_offer_title);
            text.setText(getString(R.string.update_offer_text, version, "0.3.5"));
            other.setText(R.string.update_later);
            other.setOnClickListener(view -> finish());
            // Returning here keeps the required wording and the company buttons off an offer.
            return;
        }

        title.setText(R.string.update_title);
        // A null company becomes an empty name, so the word "null" never shows in the text.
        String company = launch.getStringExtra(EXTRA_COMPANY);
        String statement = getString(R.string.update_required_text,
                company == null ? "" : company,
                version,
                "0.3.5");
        // Without a way to install here, the text points to the store.
        text.setText(canInstall ? statement : statement + " " + getString(R.string.update_from_store));

        // With several companies the list is offered; with one, the screen
        // for changing it.
        if (launch.getBooleanExtra(EXTRA_HELD, false) && Companies.several()) {
            other.setText(R.string.companies_short);
            other.setOnClickListener(view ->
                    startActivity(new Intent(this, CompaniesActivity.class)));
        } else if (launch.getBooleanExtra(EXTRA_HELD, false)) {
            other.setText(R.string.change_company);
            other.setOnClickListener(view -> startActivity(
                    new Intent(this, CodeActivity.class)
                            .setAction(CodeActivity.ACTION_CHANGE_COMPANY)));
        } else {
            // Nothing else is waiting, so this button only closes the screen.
            other.setText(R.string.company_other);
            other.setOnClickListener(view -> finish());
        }
    }
}
