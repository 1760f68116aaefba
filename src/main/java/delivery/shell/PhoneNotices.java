package delivery.shell;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts notices to the phone's notification shade, one channel per kind. A notice stands as its own
 * card, or several of one kind are folded into a counted summary.
 */
final class PhoneNotices {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PhoneNotices() {
    }

    /** The notification tag of the default place. */
    static final String TAG = Places.noticeTag(Places.SHARED);

    /** Per-kind channel ids. */
    static final String CHANNEL_PREFIX = "notice-";

    /** Preferences holding each kind's group count. */
    static final String GROUPS = "notice-groups";

    /** Extra carrying a notification's kind. */
    static final String EXTRA_KIND = "delivery.shell.kind";

    /** Lines shown in a group summary. */
    private static final int INBOX_LINES = 5;

    /**
     * Longest kind kept as is; a longer one posts as OTHER, so channel ids stay short.
     */
    private static final int MAX_KIND = 40;

    /** Whether this app may post notifications right now. */
    static boolean mayShow(Context context) {
        // From API 33 posting needs the runtime permission; below that only the app-wide switch in
        // the phone's settings counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    /** Shows notices newer than {@code afterId}; returns how many were posted. */
    static int show(Context context, DirectoryEntry company, List<OnDutyAnswer.Notice> notices, long afterId) {
        return show(context, Places.SHARED, company, notices, afterId);
    }

    /**
     * Posts the notices newer than {@code afterId} whose kind is switched on, each as its own card or
     * grouped by kind.
     *
     * @return how many are shown
     */
    @SuppressWarnings("AndroidLintNewApi") // Build.VERSION.SDK_INT >= 26 guard
    static int show(Context context, int place, DirectoryEntry company,
                    List<OnDutyAnswer.Notice> notices, long afterId) {
        List<OnDutyAnswer.Notice> chosen = new ArrayList<>();
        for (OnDutyAnswer.Notice notice : notices) {
            // Ids at or below afterId were handled by an earlier call, so a repeated answer posts
            // nothing twice.
            if (notice.id <= afterId) {
                continue;
            }
            // Every kind seen is recorded so it can be switched on or off.
            NoticeChoices.learn(context, place, plainKind(notice.kind),
                    notice.titleAr, notice.titleEn);
            if (NoticeChoices.isOn(context, place, notice.kind)) {
                chosen.add(notice);
            }
        }
        if (chosen.isEmpty()) {
            return 0;
        }
        // Checked after filtering, so kinds are still learned while posting is off, and only
        // switched-on notices count as dropped.
        if (!mayShow(context)) {
            // Counted as dropped.
            NoticeHealth.dropped(context, place, chosen.size());
            return 0;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean arabic = PersonLanguage.arabic(context, place);
        Bitmap picture = NoticePicture.of(context, place, company, NoticePicture.noticeSize(context));
        // Group by kind, keeping arrival order inside each kind.
        Map<String, List<OnDutyAnswer.Notice>> byKind = new LinkedHashMap<>();
        for (OnDutyAnswer.Notice notice : chosen) {
            String kind = plainKind(notice.kind);
            List<OnDutyAnswer.Notice> bucket = byKind.get(kind);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byKind.put(kind, bucket);
            }
            bucket.add(notice);
        }
        // Counts notices, not cards: a summary folding three notices adds three.
        int shown = 0;
        for (Map.Entry<String, List<OnDutyAnswer.Notice>> bucket : byKind.entrySet()) {
            NoticeChoices.Kind kind = NoticeChoices.kind(context, place, bucket.getKey());
            String label = kind != null ? kind.title(arabic) : titleOf(bucket.getValue().get(0), arabic);
            String channel = channelFor(context, manager, bucket.getKey(), label);
            // Only API 26 and up can return null here; below that there are no channels to block.
            if (channel == null) {
                // The kind is blocked in the phone's settings: counted as dropped and reported.
                NoticeHealth.dropped(context, place, bucket.getValue().size());
                StatusNotice.blockedKind(context, place, bucket.getKey());
                continue;
            }
            // Cards that need action, and a lone notice of a kind not already in the shade, stand
            // alone; otherwise the kind is folded into one summary.
            if ((kind != null && kind.needsAction) || (bucket.getValue().size() <= 1
                    && shownOfKind(manager, place, bucket.getKey()) <= 0)) {
                // A kind that needs action posts every notice as its own card, however many
                // arrive.
                for (OnDutyAnswer.Notice notice : bucket.getValue()) {
                    single(context, manager, new Batch(place, company, arabic, channel, picture), notice);
                }
            } else {
                group(context, manager,
                        new Batch(place, company, arabic, channel, picture),
                        bucket.getKey(), kind, bucket.getValue());
            }
            shown += bucket.getValue().size();
        }
        return shown;
    }

    /** The notice's title in the chosen language. */
    private static String titleOf(OnDutyAnswer.Notice notice, boolean arabic) {
        return arabic ? notice.titleAr : notice.titleEn;
    }

    /** Opens this place's window at the given link. */
    private static PendingIntent opening(Context context, int place, int id, String link) {
        Intent intent = new Intent()
                .setComponent(Companies.window(context, place))
                .setAction(WebActivity.ACTION_OPEN_NOTICE)
                .putExtra("link", link)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code must differ per card: extras are not part of PendingIntent matching, so
        // FLAG_UPDATE_CURRENT would make cards sharing a code all open the last link.
        return PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** What every card of one batch shares: place, company, language, channel and picture. */
    private static final class Batch {
        final int place;
        final DirectoryEntry company;
        final boolean arabic;
        final String channel;
        final Bitmap picture;

        Batch(int place, DirectoryEntry company, boolean arabic, String channel, Bitmap picture) {
            this.place = place;
            this.company = company;
            this.arabic = arabic;
            this.channel = channel;
            this.picture = picture;
        }

        /** Adds the picture as large icon when there is one. */
        Notification.Builder dressed(Notification.Builder builder) {
            return picture == null ? builder : builder.setLargeIcon(picture);
        }
    }

    /** A notice posted as its own card. */
    private static void single(Context context, NotificationManager manager, Batch batch,
                               OnDutyAnswer.Notice notice) {
        int place = batch.place;
        boolean arabic = batch.arabic;
        // Non-negative id, clear of the negative group ids.
        int code = (int) (notice.id & 0x7fffffffL);
        String body = arabic ? notice.bodyAr : notice.bodyEn;
        // The card carries the plain kind in its extras, which is how shownOfKind and group find
        // it in the shade.
        Notification notification = batch.dressed(builder(context, batch.channel))
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(titleOf(notice, arabic))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSubText(arabic ? batch.company.nameAr : batch.company.nameEn)
                .setContentIntent(opening(context, place, code, notice.link))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .addExtras(kindExtras(notice.kind))
                .build();
        manager.notify(Places.noticeTag(place), code, notification);
    }

    /**
     * Several notices of one kind become one summary card that counts them and lists the newest.
     * Single cards of that kind still in the shade are taken down and added to the count.
     */
    private static void group(Context context, NotificationManager manager, Batch batch,
                              String kind, NoticeChoices.Kind choice, List<OnDutyAnswer.Notice> notices) {
        int place = batch.place;
        boolean arabic = batch.arabic;
        int id = groupId(kind);
        // The stored count is only trusted while the summary is still showing.
        boolean standing = groupStands(manager, place, id);
        // A summary that was swiped away leaves its stored count behind; starting from 0 keeps
        // that stale count out.
        int before = standing ? groupCount(context, place, kind) : 0;
        int ledger = before;
        // Single cards of this kind still in the shade are folded into the summary. Example: a
        // standing summary of 3, one lone card and 2 new notices give 3 + 1 + 2 = 6.
        for (StatusBarNotification shownCard : manager.getActiveNotifications()) {
            if (Places.noticeTag(place).equals(shownCard.getTag())
                    && shownCard.getId() != id && kind.equals(kindOf(shownCard))) {
                manager.cancel(shownCard.getTag(), shownCard.getId());
                ledger++;
            }
        }
        int count = ledger + notices.size();
        groups(context, place).edit().putInt(kind, count).apply();
        // Only the newest lines are listed.
        Notification.InboxStyle inbox = new Notification.InboxStyle();
        // With 7 notices, i starts at 2 and lists the last five, indexes 2 to 6.
        for (int i = Math.max(0, notices.size() - INBOX_LINES); i < notices.size(); i++) {
            OnDutyAnswer.Notice notice = notices.get(i);
            inbox.addLine(arabic ? notice.bodyAr : notice.bodyEn);
        }
        String title = choice != null ? choice.counted(arabic, count)
                : titleOf(notices.get(0), arabic) + " (" + count + ")";
        // The batch keeps arrival order, so the last notice is the newest.
        OnDutyAnswer.Notice newest = notices.get(notices.size() - 1);
        Notification notification = batch.dressed(builder(context, batch.channel))
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(title)
                .setContentText(arabic ? newest.bodyAr : newest.bodyEn)
                .setStyle(inbox.setBigContentTitle(title))
                .setSubText(arabic ? batch.company.nameAr : batch.company.nameEn)
                .setContentIntent(opening(context, place, id, listOfKind(kind)))
                .setAutoCancel(true)
                .setOnlyAlertOnce(count == before)
                .setNumber(count)
                .setGroup(Places.noticeTag(place) + ":" + kind)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .addExtras(kindExtras(kind))
                .build();
        // Reusing the per-kind id replaces the earlier summary in place instead of adding a second
        // card.
        manager.notify(Places.noticeTag(place), id, notification);
    }

    /** The notifications list filtered to that kind. */
    static String listOfKind(String kind) {
        String base = "courier".equals("merchant")
                ? "/driver/notifications" : "/merchant/notifications";
        return base + "?kind=" + plainKind(kind);
    }

    /** The summary's id: one per kind, always negative so it stays clear of per-notice ids. */
    static int groupId(String kind) {
        // Range -1 to -1073741824, never meeting the non-negative ids of single cards. Two kinds
        // with colliding hashes share one summary.
        return -1 - ((plainKind(kind).hashCode()) & 0x3fffffff);
    }

    /** The kind, carried on the notification itself. */
    private static Bundle kindExtras(String kind) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_KIND, plainKind(kind));
        return extras;
    }

    private static String kindOf(StatusBarNotification card) {
        // Cards without the extra read as the empty kind, which plainKind never returns, so they
        // never match.
        return card.getNotification().extras.getString(EXTRA_KIND, "");
    }

    /** How many of this kind are in the shade for this place. */
    private static int shownOfKind(NotificationManager manager, int place, String kind) {
        int count = 0;
        for (StatusBarNotification card : manager.getActiveNotifications()) {
            // The summary carries the kind extra too, so a standing summary counts and the next
            // notice of its kind is grouped.
            if (Places.noticeTag(place).equals(card.getTag()) && kind.equals(kindOf(card))) {
                count++;
            }
        }
        return count;
    }

    /** Whether this kind's summary is still showing. */
    private static boolean groupStands(NotificationManager manager, int place, int id) {
        for (StatusBarNotification card : manager.getActiveNotifications()) {
            if (Places.noticeTag(place).equals(card.getTag()) && card.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /** Per-place store of group counts. */
    private static SharedPreferences groups(Context context, int place) {
        // The application context keeps the store free of any activity's lifetime.
        return context.getApplicationContext()
                .getSharedPreferences(Places.preferences(GROUPS, place), Context.MODE_PRIVATE);
    }

    private static int groupCount(Context context, int place, String kind) {
        return groups(context, place).getInt(kind, 0);
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(Context context, String channel) {
        // Channels exist only from API 26; older phones ignore the channel id.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
    }

    /** The channel id for a kind. */
    static String channelId(String kind) {
        return CHANNEL_PREFIX + plainKind(kind);
    }

    /**
     * The channel a kind posts into, created or renamed as needed.
     *
     * @return null when the person has blocked this kind in the phone's settings
     */
    @SuppressWarnings("AndroidLintNewApi") // Build.VERSION.SDK_INT >= 26 guard
    private static String channelFor(Context context, NotificationManager manager, String kind,
                                     String title) {
        String id = channelId(kind);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existing = manager.getNotificationChannel(id);
            // Once someone sets a channel to none in settings, creating it again does not raise
            // the importance, so blocking is read here instead.
            if (existing != null && existing.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return null; // blocked in the phone's settings
            }
            // getName returns a CharSequence, hence contentEquals below. A blank title falls back
            // to a generic channel name.
            String name = title == null || title.trim().isEmpty() ? context.getString(R.string.notices_channel_other) : title;
            // Creating a channel with an existing id updates its name but keeps the importance the
            // person chose.
            if (existing == null || !name.contentEquals(existing.getName())) {
                manager.createNotificationChannel(new NotificationChannel(id, name,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return id;
    }

    /** Whether the kind's channel is blocked in the phone's settings. */
    @SuppressWarnings("AndroidLintNewApi") // Build.VERSION.SDK_INT >= 26 guard
    static boolean channelBlocked(Context context, String kind) {
        // Before API 26 there are no channels, so no kind can be blocked on its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel existing = manager == null ? null : manager.getNotificationChannel(channelId(kind));
        return existing != null && existing.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * A kind of upper-case letters, digits and underscores, at most {@link #MAX_KIND} long; anything
     * else becomes "OTHER".
     */
    static String plainKind(String kind) {
        // Null, empty or over-long kinds all map to OTHER, for example "order" or "ORDER-NEW",
        // while "ORDER_NEW" is kept.
        if (kind == null || kind.isEmpty() || kind.length() > MAX_KIND) {
            return "OTHER";
        }
        for (int i = 0; i < kind.length(); i++) {
            char c = kind.charAt(i);
            boolean plain = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if (!plain) {
                return "OTHER";
            }
        }
        return kind;
    }

    /** Takes this place's notifications down and forgets the group counts. */
    static void removeAll(Context context) {
        removeAll(context, Places.SHARED);
    }

    static void removeAll(Context context, int place) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            // Only cards under this place's tag are removed; other places' cards stay.
            if (Places.noticeTag(place).equals(active.getTag())) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
        // The counts are cleared along with the summaries, since a count is only trusted while its
        // summary is showing.
        groups(context, place).edit().clear().apply();
    }
}
