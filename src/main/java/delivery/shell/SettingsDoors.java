package delivery.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** The ways into the phone's own settings pages for this app. */
final class SettingsDoors {

    private SettingsDoors() {
    }

    /** The phone's notification settings for this app; its details page before Android 8. */
    static Intent appNotifications(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return appDetails(context);
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    /** The settings of the channel a kind posts into (PhoneNotices.channelId); before Android 8,
     *  which has no channels, the app's notification settings. */
    static Intent channel(Context context, String kind) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return appNotifications(context);
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, PhoneNotices.channelId(kind));
    }

    /** The app's details page, where its permissions and battery use are. */
    static Intent appDetails(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    /** Opens the page; false where the phone has no such page or refuses it. */
    static boolean open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException refused) {
            // Some makers leave a page out or guard it; the caller then goes on without it.
            return false;
        }
    }
}
