/*
 * Shows one card per held company with open and remove buttons, plus an add button, and rebuilds
 * them on every resume from Companies.held and Companies.freePlace. Opening hands the place to
 * Companies.open and closes this screen. Removing place 0 goes to the code screen, while other
 * places are removed after a confirmation dialog. After that the list is rebuilt, or the app
 * starts over from the launcher when no company is left. Adding goes to the code screen only when
 * a free place still exists.
 */
package delivery.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;

import java.util.Locale;

/** Lists the companies held on this phone, each with an open and a remove button, and an add button
 *  that is disabled once every place is taken. Finishes at once when only one place is available. */
public final class CompaniesActivity extends Activity {
        /**
         * Logo size in dp; dp() turns it into pixels both for the bitmap request and for the image
         * view.
         */
        static final int LOGO_DP = 48;

        @Override
        protected void attachBaseContext(Context base) {
                // The base context is wrapped before the activity uses it, so the resources and
                // locale that show() reads follow the language PersonLanguage picks for the screen
                // place.
                super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
        }

        @Override
        protected void onCreate(Bundle state) {
                super.onCreate(state);
                // With a single place the screen finishes before any layout is set, and onResume
                // checks isFinishing so show() never looks for views that were never created.
                if (!Companies.several()) {
                        finish();
                        return;
                }
                setContentView(R.layout.activity_companies);
                ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.companies_root));
                findViewById(R.id.companies_add).setOnClickListener(v -> add());
        }

        @Override
        protected void onResume() {
                super.onResume();
                // PushWake.start runs on every resume, before the finishing check.
                PushWake.start(this);
                if (!isFinishing()) {
                        show();
                }
        }

        void show() {
                LinearLayout list = findViewById(R.id.companies_list);
                // The list is emptied first so each resume rebuilds it without duplicate rows and
                // picks up companies added or removed elsewhere.
                list.removeAllViews();
                Locale locale = getResources().getConfiguration().getLocales().get(0);
                // Only the first locale decides: "ar" uses nameAr and every other language uses
                // nameEn.
                boolean arabic = "ar".equals(locale.getLanguage());
                for (Companies.Held held : Companies.held(this)) {
                        list.addView(row(held, arabic));
                }
                //when every place is taken the add button is disabled and the notice is shown
                boolean full = Companies.freePlace(this) < 0;
                findViewById(R.id.companies_add).setEnabled(!full);
                findViewById(R.id.companies_full).setVisibility(full ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds one card: the name, with the logo before it when there is one, the host, and the
         * open and remove buttons. Tags such as "open-2" tell the cards of different places apart.
         */
        private View row(Companies.Held held, boolean arabic) {
                DirectoryEntry entry = held.entry();
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setBackgroundResource(R.drawable.bg_card);
                int pad = dp(20);
                box.setPadding(pad, pad, pad, pad);
                LinearLayout.LayoutParams boxLayout = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                boxLayout.topMargin = dp(12);
                box.setLayoutParams(boxLayout);

                TextView name = new TextView(this, null, 0, R.style.ShellTitle);
                name.setText(arabic ? entry.nameAr : entry.nameEn);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                //the company's logo before the name
                box.addView(withPicture(name, held.place, entry));
                TextView host = new TextView(this, null, 0, R.style.ShellBody);
                host.setText(entry.host());
                box.addView(host);

                Button open = new Button(this, null, 0, R.style.ShellButton);
                open.setText(R.string.companies_open);
                open.setTag("open-" + held.place);
                open.setOnClickListener(v -> {
                        // Companies.open starts the window in a fresh task, and finishing here
                        // keeps this screen from being left behind.
                        Companies.open(this, held.place);
                        finish();
                });
                box.addView(open, pressSpace());

                Button remove = new Button(this, null, 0, R.style.ShellButton_Quiet);
                remove.setText(R.string.companies_remove);
                remove.setTag("remove-" + held.place);
                // The dialog gets the name in the same language the row shows.
                remove.setOnClickListener(v -> askToRemove(held, arabic ? entry.nameAr : entry.nameEn));
                box.addView(remove, pressSpace());
                return box;
        }

        /** The company's picture before its name, or the name alone when there is no picture. The image
         *  is left out of accessibility. */
        private View withPicture(TextView name, int place, DirectoryEntry entry) {
                // The bitmap is requested at the logo's pixel size; when there is none, the name
                // view is returned unchanged.
                Bitmap picture = NoticePicture.of(this, place, entry, dp(LOGO_DP));
                if (picture == null) {
                        return name;
                }
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView logo = new ImageView(this);
                logo.setImageBitmap(picture);
                logo.setTag("logo-" + place);
                logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(LOGO_DP), dp(LOGO_DP));
                size.setMarginEnd(dp(12));
                row.addView(logo, size);
                // Width 0 with weight 1 lets the name fill the space left after the logo and its
                // margin.
                row.addView(name, new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                return row;
        }

        private LinearLayout.LayoutParams pressSpace() {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.topMargin = dp(10);
                return layout;
        }

        private int dp(int value) {
                // Scales by the screen density and rounds, e.g. 48 dp at density 2.75 gives 132
                // pixels.
                return Math.round(value * getResources().getDisplayMetrics().density);
        }

        /** Place 0 is changed through the code screen; any other place is removed after confirmation. */
        private void askToRemove(Companies.Held held, String name) {
                // Place 0 never reaches Companies.remove, which throws for it.
                if (held.place == 0) {
                        startActivity(new Intent(this, CodeActivity.class)
                                        .setAction(CodeActivity.ACTION_CHANGE_COMPANY));
                        return;
                }
                new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.companies_remove_title, name))
                                .setMessage(getString(R.string.companies_remove_text, name))
                                .setCancelable(true)
                                .setNegativeButton(R.string.companies_remove_no, null)
                                .setPositiveButton(R.string.companies_remove_yes, (dialog, choice) -> {
                                        // Removal runs on the main thread inside the button
                                        // listener, then the list is refreshed.
                                        Companies.remove(this, held.place);
                                        afterRemoval();
                                })
                                .show();
        }

        private void afterRemoval() {
                // held() is read again after the removal; an empty result sends the person back to
                // the launcher in a cleared task.
                if (Companies.held(this).isEmpty()) {
                        //with no company left, start over from the launcher
                        startActivity(new Intent(this, LauncherActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                        return;
                }
                show();
        }

        private void add() {
                // Checks again at press time; when full, show() disables the button and shows the
                // notice instead.
                if (Companies.freePlace(this) < 0) {
                        show();
                        return;
                }
                startActivity(new Intent(this, CodeActivity.class)
                                .setAction(CodeActivity.ACTION_ADD_COMPANY));
        }
}
