package delivery.shell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import delivery.shell.core.AskPace;
import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

import java.util.HashSet;
import java.util.Set;

/**
 * A notice, at most once a day, that opens the app status screen.
 */
final class StatusNotice {

    private StatusNotice() {}

    static final String CHANNEL = "app-status";
    static final int ID = 2;
    private static final String PREFERENCES = "status-notice";
    private static final String LAST = "last";
    private static final String TOLD_KINDS = "toldKinds";

    /** @return true when the notice was shown. */
    static boolean maybe(Context context, int place) {
        // The application context keeps preferences and services independent of the calling
        // screen.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = ProcessPreferences.of(app, PREFERENCES);
        long now = System.currentTimeMillis();
        if (!PhoneNotices.mayShow(app)
                || !AskPace.dueDaily(prefs.getLong(LAST, 0), now)) return false;
        NotificationManager notifications =
            app.getSystemService(NotificationManager.class);
        if (notifications == null) return false;
        // The channel is created only when missing, so an existing channel keeps the name it was
        // created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notifications.getNotificationChannel(CHANNEL) == null) {
            notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, app.getString(R.string.status_title),
                NotificationManager.IMPORTANCE_DEFAULT));
        }
        Context inPersonLanguage = PersonLanguage.wrap(app, place);
        // A request code per place, so each place's notice keeps its own extras.
        PendingIntent tap = PendingIntent.getActivity(app, ID * 10 + place,
            AppStatusActivity.of(app, place).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = builder(app)
            .setSmallIcon(R.drawable.ic_notice)
            .setContentTitle(inPersonLanguage.getString(R.string.status_notice_title))
            .setContentText(inPersonLanguage.getString(R.string.status_notice_text))
            .setContentIntent(tap)
            .setAutoCancel(true);
        // The company's name and picture, when it is known.
        DirectoryEntry company = CompanyStore.load(app, place).entry;
        if (company != null) {
            builder.setSubText(PersonLanguage.arabic(app, place)
                ? company.nameAr : company.nameEn);
            Bitmap picture = NoticePicture.of(app, place, company,
                NoticePicture.noticeSize(app));
            if (picture != null) builder.setLargeIcon(picture);
        }
        Notification notification = builder.build();
        // The tag is per place and the ID is shared, so each place keeps at most one status
        // notice, replaced on each show.
        notifications.notify(Places.noticeTag(place) + ":status",
            ID, notification);
        // The day is recorded only after a notice was posted, so an early return does not use up
        // the day.
        prefs.edit().putLong(LAST, now).apply();
        return true;
    }

    /**
     * Shows the notice for a blocked kind, once per kind.
     *
     * @return true when the notice was shown for a kind not told before.
     */
    static boolean blockedKind(Context context, int place, String kind) {
        SharedPreferences prefs = ProcessPreferences.of(context, PREFERENCES);
        // This copies the set, because the set that getStringSet returns must not be modified.
        Set<String> told = new HashSet<>(
            prefs.getStringSet(TOLD_KINDS, new HashSet<>()));
        if (told.contains(kind)) return false;
        // A kind is recorded only when the notice really showed, so a kind blocked on a day
        // already used is told on a later day.
        if (!maybe(context, place)) return false;
        told.add(kind);
        prefs.edit().putStringSet(TOLD_KINDS, told).apply();
        return true;
    }

    private static Notification.Builder builder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, CHANNEL);
        }
        return new Notification.Builder(context);
    }
}
