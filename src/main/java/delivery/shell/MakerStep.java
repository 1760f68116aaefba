package delivery.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import delivery.shell.core.AskPace;
import delivery.shell.core.MakerSwitch;

/**
 * The offer of the phone maker's own settings screen, and the pacing of the battery
 * question.
 */
final class MakerStep {

    private MakerStep() {}

    /** The preference file this lives in. */
    static final String PREFERENCES = "maker-step";

    /**
     * Followed by the maker's enum name, giving one flag per maker.
     */
    private static final String SHOWN = "shown-";
    private static final String BATTERY_SHOWN = "batteryShown";

    private static SharedPreferences of(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // ---- What this asks it about ------------------------------------------------------

    /** Null when the phone's maker is not one this knows. */
    static MakerSwitch.Maker maker() {
        // Known makers are recognised from both the manufacturer and the brand strings.
        return MakerSwitch.of(Build.MANUFACTURER, Build.BRAND);
    }

    // ---- When it is due --------------------------------------------------------------------

    /** Due until it has been shown once for this phone's maker. */
    static boolean due(Context context) {
        MakerSwitch.Maker maker = maker();
        // Never due on a phone whose maker is not known.
        return maker != null && !of(context).getBoolean(SHOWN + maker.name(), false);
    }

    static void shown(Context context) {
        MakerSwitch.Maker maker = maker();
        if (maker == null) return;
        of(context).edit().putBoolean(SHOWN + maker.name(), true).apply();
    }

    // ---- What is said ------------------------------------------------------------------------

    /** Title and text string resources for the maker. */
    static int[] words(MakerSwitch.Maker maker) {
        switch (maker) {
            case XIAOMI: return new int[] {R.string.maker_title, R.string.maker_text_xiaomi};
            case HUAWEI: return new int[] {R.string.maker_title, R.string.maker_text_huawei};
            case OPPO:   return new int[] {R.string.maker_title, R.string.maker_text_oppo};
            case VIVO:   return new int[] {R.string.maker_title, R.string.maker_text_vivo};
            // Samsung and every other known maker get the Samsung text.
            default:     return new int[] {R.string.maker_title, R.string.maker_text_samsung};
        }
    }

    /**
     * Into the maker's own screen. Returns the intent that opened it, or null if none of
     * them could be reached, not even the app's details screen.
     */
    static Intent open(Activity host, MakerSwitch.Maker maker) {
        // The screens are tried in order, and the first one that starts wins.
        for (String[] door : MakerSwitch.screens(maker)) {
            Intent intent = new Intent()
                    .setComponent(new ComponentName(door[0], door[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                host.startActivity(intent);
                return intent;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Tries the next screen.
            }
        }
        // Used when none of the maker's screens can be started.
        Intent last = SettingsDoors.appDetails(host);
        return SettingsDoors.open(host, last) ? last : null;
    }

    // ---- The other question ----------------------------------------------------------

    /** Whether the battery question is due again, paced by AskPace.dueDaily. */
    static boolean batteryDueToday(Context context) {
        return AskPace.dueDaily(
                of(context).getLong(BATTERY_SHOWN, 0L), System.currentTimeMillis());
    }

    static void batteryShown(Context context) {
        of(context).edit().putLong(BATTERY_SHOWN, System.currentTimeMillis()).apply();
    }
}
