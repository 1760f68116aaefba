package delivery.shell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import delivery.shell.core.BootRule;
import delivery.shell.core.DirectoryEntry;

/**
 * After a reboot or an app update: books the notices again and, where allowed, resumes following.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent has no action and is ignored.
        String action = intent == null ? null : intent.getAction();
        boolean booted = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean updated = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!booted && !updated) {
            return;
        }
        // The application context is used because it outlives this call.
        Context app = context.getApplicationContext();

        /* Launcher icons first, on app updates only. */
        if (updated) {
            IconSwitch.keepAnIcon(app);
        }

        if (!"courier".equals("merchant")) {
            /* Every held place with a company books its own notices. */
            for (Companies.Held held : Companies.held(app)) {
                DirectoryEntry entry = held.loaded.entry;
                // Places without a company book nothing.
                if (entry != null) {
                    MerchantNotices.schedule(app, held.place);
                }
            }
            return;
        }

        DirectoryEntry brand = CompanyStore.load(app).entry;
        if (brand == null) {
            return;
        }
        NoticeJob.schedule(app);

        /* Following resumes only with location permission, background location where needed, and
           notices allowed. */
        boolean place = holds(app, Manifest.permission.ACCESS_FINE_LOCATION)
                || holds(app, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean always = Build.VERSION.SDK_INT < BootRule.BACKGROUND_LOCATION_FROM_SDK
                || holds(app, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (BootRule.mayResumeFollowing(Build.VERSION.SDK_INT, OnDutyPrefs.following(app),
                place, always, PhoneNotices.mayShow(app))) {
            TrackingService.start(app);
        }
    }

    private static boolean holds(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
