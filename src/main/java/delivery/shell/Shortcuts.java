package delivery.shell;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Collections;

/**
 * The launcher shortcut that changes the company.
 *
 * One dynamic shortcut; best-effort throughout, since not every launcher
 * can hold one.
 */
final class Shortcuts {

    private Shortcuts() {}

    private static final String CHANGE_COMPANY = "change-company";

    /** Publish the shortcut on a background thread, off the caller's. */
    static void publishInBackground(Context context) {
        // ShortcutManager exists only from API 25, so older phones never get the shortcut and this
        // returns before any thread is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        // publish makes system service calls, so it runs on its own thread rather than the
        // caller's.
        new Thread(() -> publish(context), "shortcuts").start();
    }

    /** Tell the launcher the shortcut was used. */
    static void used(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager != null) manager.reportShortcutUsed(CHANGE_COMPANY);
    }

    static void publish(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) return;

        // NEW_TASK with CLEAR_TASK starts LauncherActivity in a fresh task and drops whatever the
        // old task held.
        Intent intent = new Intent().setComponent(IconSwitch.launcherEntry(context))
            .setAction(CodeActivity.ACTION_CHANGE_COMPANY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, CHANGE_COMPANY)
            .setShortLabel(context.getString(Companies.several()
                ? R.string.companies_short : R.string.change_company))
            .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_companies))
            .setIntent(intent)
            .build();

        try {
            // Replaces every dynamic shortcut of the app with this single one.
            manager.setDynamicShortcuts(Collections.singletonList(shortcut));
        } catch (RuntimeException ignored) {
            // A launcher that cannot hold the shortcut simply goes without it.
        }
    }
}
