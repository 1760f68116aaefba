package delivery.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import delivery.shell.core.EntryCheck;
import delivery.shell.core.Places;

import java.util.List;

/**
 * What the launcher icon opens: the right screen for one company, or for several.
 */
public final class LauncherActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any choice of screen, on every launch.
        Shortcuts.publishInBackground(getApplicationContext());
        PushWake.start(this);

        Intent next;

        if (Companies.several()) {
            next = severalCompanies();
        } else {
            CompanyStore.Loaded stored = CompanyStore.load(this);
            IconSwitch.keepTrue(this, stored.entry != null ? stored.entry : stored.refused);

            boolean asked = CodeActivity.ACTION_CHANGE_COMPANY.equals(getIntent().getAction());
            // A change-company request is honoured only while a company is held. Otherwise the
            // normal path below is taken.
            if (asked && stored.held()) {
                next = new Intent(this, CodeActivity.class)
                        .setAction(CodeActivity.ACTION_CHANGE_COMPANY);
            } else if (stored.refusal == EntryCheck.Refusal.APP_TOO_OLD && stored.refused != null) {
                // Straight to the update screen rather than to the web view first.
                next = UpdateActivity.required(this, stored.refused, true);
            } else if (stored.entry == null && stored.refusal != EntryCheck.Refusal.CLOSED) {
                // No usable company: ask for one, as a first-run start screen.
                next = new Intent(this, CodeActivity.class)
                        .putExtra("start-screen", true);
                // With WRONG_ROLE the company is not forgotten here. WIPE_PLACE 0 is passed
                // instead.
                if (stored.refusal == EntryCheck.Refusal.WRONG_ROLE) {
                    next.putExtra(CodeActivity.EXTRA_PROBLEM,
                                    DirectoryLookup.Problem.WRONG_ROLE.name())
                            .putExtra(CodeActivity.EXTRA_WIPE_PLACE, Places.SHARED);
                } else if (stored.refusal != null) {
                    // A refusal forgets the company; the problem is still shown.
                    next.putExtra(CodeActivity.EXTRA_PROBLEM,
                                    DirectoryLookup.problemOf(stored.refusal).name());
                    CompanyStore.forget(this);
                } else if (stored.unbelieved) {
                    // Asks for the company again; nothing is forgotten.
                    next.putExtra(CodeActivity.EXTRA_PROBLEM,
                            DirectoryLookup.Problem.NOT_BELIEVED.name());
                }
            } else {
                // Reached with a usable company, or with a CLOSED refusal.
                next = new Intent(this, WebActivity.class);
            }
        }

        startActivity(next);
        // The launcher only routes, so it does not stay in the back stack.
        finish();
    }

    /**
     * Where to go from here when more than one company is on the phone.
     *
     * With none held, the code screen is opened to find one. Otherwise the current
     * company, or the first one held, is opened the same way the single-company path
     * opens its only one.
     */
    private Intent severalCompanies() {
        List<Companies.Held> held = Companies.held(this);
        IconSwitch.keepTrue(this, Companies.heldEntries(this));

        // A change-company request goes to the list, but only when at least one company is held.
        if (CodeActivity.ACTION_CHANGE_COMPANY.equals(getIntent().getAction()) && !held.isEmpty()) {
            return new Intent(this, CompaniesActivity.class);
        }

        if (held.isEmpty()) {
            Intent unlisted = new Intent(this, CodeActivity.class)
                    .putExtra("start-screen", true);
            if (Companies.anyUnbelieved(this)) {
                return unlisted.putExtra(CodeActivity.EXTRA_PROBLEM,
                        DirectoryLookup.Problem.NOT_BELIEVED.name());
            }
            return unlisted;
        }

        // Prefers the current company, otherwise the first one held.
        Companies.Held chosen = held.get(0);
        int last = Companies.current(this);
        // The last held company matching the current place wins. With no match, the first one
        // stays chosen.
        for (Companies.Held one : held) {
            if (one.place == last) chosen = one;
        }

        if (chosen.loaded.refusal == EntryCheck.Refusal.APP_TOO_OLD && chosen.loaded.refused != null) {
            return UpdateActivity.required(this, chosen.loaded.refused, true);
        }
        // Same rule as the single-company path. Here WIPE_PLACE carries the chosen place, and only
        // that place is forgotten.
        if (chosen.loaded.entry == null && chosen.loaded.refusal != EntryCheck.Refusal.CLOSED) {
            Intent unchecked = new Intent(this, CodeActivity.class)
                    .putExtra(CodeActivity.EXTRA_PROBLEM,
                            DirectoryLookup.problemOf(chosen.loaded.refusal).name());
            if (chosen.loaded.refusal == EntryCheck.Refusal.WRONG_ROLE) {
                return unchecked.putExtra(CodeActivity.EXTRA_WIPE_PLACE, chosen.place);
            }
            // Only the refused company's place is forgotten.
            CompanyStore.forget(this, chosen.place);
            return unchecked;
        }

        // Recorded so the next launch prefers this company.
        Companies.setCurrent(this, chosen.place);
        return new Intent().setComponent(Companies.window(this, chosen.place));
    }
}
