package delivery.shell;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;

import delivery.shell.core.DirectoryEntry;

/**
 * Sets the recent-apps card for the company: its name in the person's language, its picture and its accent colour.
 */
final class RecentsName {
    private RecentsName() {}

    /**
     * A null company leaves the task's existing recent-apps card untouched.
     */
    static void set(Activity activity, int place, DirectoryEntry company) {
        if (company == null) return;
        try {
            String label = PersonLanguage.arabic(activity, place)
                    ? company.nameAr : company.nameEn;
            ActivityManager manager = activity.getSystemService(ActivityManager.class);
            // Without an ActivityManager the picture falls back to the notice size instead of the
            // launcher icon size.
            Bitmap picture = NoticePicture.of(activity, place, company,
                    manager == null ? NoticePicture.noticeSize(activity)
                                    : manager.getLauncherLargeIconSize());
            // An accent of 0 keeps the default colour; any other accent is forced opaque, so
            // 0x3366CC becomes 0xFF3366CC.
            int colour = company.accent == 0 ? 0 : 0xFF000000 | company.accent;
            activity.setTaskDescription(new ActivityManager.TaskDescription(label, picture, colour));
        } catch (RuntimeException ignored) {
            // The card is cosmetic; a failure here is not fatal.
        }
    }
}
