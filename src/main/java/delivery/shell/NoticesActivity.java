package delivery.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import delivery.shell.core.Places;

/** The kinds of notice the person can choose, each with its switch, and the way
 *  into the system's settings where the app or a kind is blocked there. */
public final class NoticesActivity extends Activity {

    /**
     * The same key string as NoticesAsk.EXTRA_PLACE, so a place passes unchanged between the two
     * screens.
     */
    static final String EXTRA_PLACE = "delivery.shell.extra.PLACE";
    /** Whether this is the first time the screen is shown, which changes its
     *  title. */
    static final String EXTRA_FIRST = "delivery.shell.extra.FIRST";

    private int place;

    static Intent of(Context context, int place, boolean firstTime) {
        return new Intent(context, NoticesActivity.class)
                .putExtra(EXTRA_PLACE, place)
                .putExtra(EXTRA_FIRST, firstTime);
    }

    /** The screen's words in the language of the person of the screen's place. */
    @Override
    protected void attachBaseContext(Context base) {
        // The language comes from the screen's place read off the context, before any view is
        // made, and not from the place in the intent.
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        int opened = getIntent().getIntExtra(EXTRA_PLACE, 0);
        // Only places 0 to 5 exist; anything else, or no extra at all, opens place 0.
        place = opened < Places.SHARED || opened > Places.MOST ? Places.SHARED : opened;
        setContentView(R.layout.activity_notices);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.notices_root));
        CompanyLook.apply(this, CompanyStore.load(this, place).entry);

        boolean firstTime = getIntent().getBooleanExtra(EXTRA_FIRST, false);
        ((android.widget.TextView) findViewById(R.id.notices_title))
                .setText(firstTime ? R.string.notices_first_title : R.string.notices_title);
        ((android.widget.TextView) findViewById(R.id.notices_intro)).setText(
                NoticeChoices.startsOn() ? R.string.notices_intro_courier
                        : R.string.notices_intro_merchant);

        // All on asks for the permission only where setAll reports that something was chosen. All
        // off never asks.
        findViewById(R.id.notices_all_on).setOnClickListener(v -> {
            turnedOn(NoticeChoices.setAll(this, place, true));
            draw();
        });
        findViewById(R.id.notices_all_off).setOnClickListener(v -> {
            NoticeChoices.setAll(this, place, false);
            draw();
        });
        findViewById(R.id.notices_app_off_open).setOnClickListener(v -> openAppNotifications());
    }

    /**
     * onCreate draws nothing. The first drawing happens here, since onResume always follows
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /* Coming back from the system's page, whatever was changed there shows. */
        draw();
    }

    int place() {
        return place;
    }

    private boolean permissionMissing() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED;
    }

    /** Whether some kind is on while no notice can be shown at all. */
    boolean appOff() {
        return NoticeChoices.anyOn(this, place) && !PhoneNotices.mayShow(this);
    }

    /** Whatever is keeping the notices out: the permission ask where it can still
     *  be asked, otherwise the app's notification settings. */
    private void openAppNotifications() {
        // The in-app ask is used only while the daily pace still allows it. Otherwise the system's
        // page opens directly.
        if (permissionMissing() && NoticesAsk.mayAskNow(this)) {
            startActivity(NoticesAsk.of(this, place));
            return;
        }
        SettingsDoors.open(this, SettingsDoors.appNotifications(this));
    }

    private void turnedOn(boolean chosen) {
        /* A kind was just chosen, so there is now something to notify about; while
         * the permission is missing, this is the moment for the ask. */
        if (chosen && permissionMissing()) startActivity(NoticesAsk.of(this, place));
    }

    /**
     * Every view in the list is rebuilt from the current choices on each call, and that includes
     * after every switch change.
     */
    private void draw() {
        findViewById(R.id.notices_app_off)
                .setVisibility(appOff() ? View.VISIBLE : View.GONE);

        LinearLayout kinds = findViewById(R.id.notices_kinds);
        kinds.removeAllViews();
        java.util.List<NoticeChoices.Kind> catalogue = NoticeChoices.kinds(this, place);
        findViewById(R.id.notices_none_yet)
                .setVisibility(catalogue.isEmpty() ? View.VISIBLE : View.GONE);

        boolean arabic = PersonLanguage.arabic(this, place);
        java.util.Set<String> ringing = NoticeChoices.ringing(this, place);
        // This is null until the first kind, so the catalogue always opens with a heading.
        Boolean underHeading = null;
        for (NoticeChoices.Kind kind : catalogue) {
            /* A heading wherever the catalogue moves between kinds that need action
             * and kinds that only inform; the catalogue's order is kept. */
            if (underHeading == null || underHeading != kind.needsAction) {
                underHeading = kind.needsAction;
                android.widget.TextView heading = new android.widget.TextView(
                        this, null, 0, R.style.ShellTitle);
                heading.setText(kind.needsAction ? R.string.notices_group_action
                        : R.string.notices_group_info);
                heading.setTextSize(18);
                heading.setPadding(0, dp(16), 0, dp(4));
                kinds.addView(heading);
            }
            kinds.addView(row(kind, arabic, ringing.contains(kind.kind)));
        }
    }

    private View row(NoticeChoices.Kind kind, boolean arabic, boolean showsAloud) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setTag(kind.kind);

        Switch chosen = new Switch(this);
        chosen.setTextAppearance(R.style.ShellBody);
        chosen.setText(kind.title(arabic));
        chosen.setMinHeight(dp(48));
        // The switch is checked before its listener is set, so showing the current state records
        // no choice.
        chosen.setChecked(showsAloud);
        chosen.setOnCheckedChangeListener((switched, on) -> {
            boolean recorded = NoticeChoices.set(this, place, kind.kind, on);
            // Only turning a kind on can lead to the ask; turning one off just records it and
            // redraws.
            if (on) turnedOn(recorded);
            draw();
        });
        row.addView(chosen);

        // The note appears only for a kind that is switched on here and whose channel the system
        // blocks.
        if (chosen.isChecked() && PhoneNotices.channelBlocked(this, kind.kind)) {
            android.widget.TextView note = new android.widget.TextView(
                    this, null, 0, R.style.ShellBody);
            note.setText(R.string.notices_blocked_kind);
            note.setTextColor(getColor(R.color.shell_problem));
            row.addView(note);

            Button open = new Button(this, null, 0, R.style.ShellButton_Quiet);
            open.setText(R.string.notices_open_setting);
            open.setOnClickListener(v -> SettingsDoors.open(this,
                    SettingsDoors.channel(this, kind.kind)));
            row.addView(open);
        }
        return row;
    }

    private int dp(int value) {
        // Example: 16 dp at density 2.75 rounds to 44 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Whether this build is not the courier one; the build is the merchant one. */
    static boolean merchant() {
        return !"courier".equals("merchant");
    }
}
