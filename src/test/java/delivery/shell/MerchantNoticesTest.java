/*
 * Drives MerchantNotices.fetch for place 2 against a road seam that records each JSON request body
 * and returns a fixed status and body. From an answer, fetch posts cards under the place's
 * notification tag for the kinds switched on. It keeps the mark, catalogue tag and session cookie
 * per place and schedules the place's notice job. A 401 answer ends all of that. Blocked cards are
 * counted by NoticeHealth and logged by PhoneLog for the status screen, and NoticesActivity lists
 * the kept catalogue and records its switches through NoticeChoices.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A place's notices fetched from its road, shown, counted when blocked, and chosen. */
@RunWith(RobolectricTestRunner.class)
public class MerchantNoticesTest {

    private static final int PLACE = 2;

    /** Two notices of a kind that needs action, one of a kind that only informs. */
    private static final String CATALOGUE = "[" + kind("ORDER_NEW", true, "New order")
            + "," + kind("ORDER_LATE", true, "Late order") + "," + kind("PAYOUT", false, "Payout") + "]";
    /**
     * noticeMark 13 equals the highest notice id, so a repeat fetch that sends 13 back yields no
     * new card.
     */
    private static final String ANSWER = "{\"noticeMark\":13,\"kindsTag\":\"t1\",\"sessionCookie\":\"sid\","
            + "\"kinds\":" + CATALOGUE + ",\"notices\":[" + notice(11, "ORDER_NEW") + ","
            + notice(12, "ORDER_NEW") + "," + notice(13, "PAYOUT") + "]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();

    @Before
    public void allowNotices() {
        // Granted before each test so that posting is not refused for lack of the runtime
        // notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void restoreTheRoad() {
        // Puts back the real road, which posts the body to the place's origin at
        // MerchantNotices.PATH.
        MerchantNotices.road = (origin, body) -> OnDutyRoad.postTo(origin, MerchantNotices.PATH, body);
    }

    @Test
    public void aFetchShowsTheNewNoticesOfChosenKindsOnce() throws Exception {
        // Only ORDER_NEW is on, so of notices 11, 12 and 13, the two ORDER_NEW ones become cards
        // and PAYOUT 13 does not.
        NoticeChoices.set(app, PLACE, "ORDER_NEW", true);
        answering(200, ANSWER);
        MerchantNotices.fetch(app, PLACE, entry());
        assertEquals(2, cards());
        // The first request goes out with -1, since no mark is kept yet.
        assertEquals(-1, new JSONObject(sent.get(0)).getLong("noticeMark"));
        assertEquals("t1", NoticeChoices.tag(app, PLACE));
        assertNotNull(jobs().getPendingJob(Places.noticeJobId(PLACE)));
        /* The kind switched off is learnt but not shown. */
        assertNotNull(NoticeChoices.kind(app, PLACE, "PAYOUT"));

        /* The same answer again: the kept mark goes out and nothing is posted twice. */
        notices().cancelAll();
        // The shade was just cleared, so any card counted now would be a repost; the kept mark 13
        // prevents one.
        MerchantNotices.fetch(app, PLACE, entry());
        assertEquals(0, cards());
        JSONObject second = new JSONObject(sent.get(1));
        assertEquals(13, second.getLong("noticeMark"));
        assertEquals("t1", second.getString("kindsTag"));
    }

    @Test
    public void aSignedOutAnswerEndsThePlacesNotices() throws Exception {
        NoticeChoices.set(app, PLACE, "ORDER_NEW", true);
        answering(200, ANSWER);
        MerchantNotices.fetch(app, PLACE, entry());
        assertEquals("sid", MerchantNotices.sessionCookie(app, PLACE));

        // A 401 answer with no body, as for a signed-out session.
        answering(401, null);
        MerchantNotices.fetch(app, PLACE, entry());
        assertNull(jobs().getPendingJob(Places.noticeJobId(PLACE)));
        assertEquals(0, cards());
        assertNull(MerchantNotices.sessionCookie(app, PLACE));
        /* The mark was forgotten with the session. */
        MerchantNotices.fetch(app, PLACE, entry());
        // The third request is the first after sign-out and goes out with -1 again.
        assertEquals(-1, new JSONObject(sent.get(2)).getLong("noticeMark"));
    }

    @Test
    public void noticesThePhoneBlocksAreCountedAndShownOnTheStatusScreen() throws Exception {
        NoticeChoices.set(app, PLACE, "ORDER_NEW", true);
        // With notifications off, the two ORDER_NEW notices can't be shown and are counted; PAYOUT
        // was never wanted, so the count is 2, not 3.
        shadowOf(notices()).setNotificationsEnabled(false);
        answering(200, ANSWER);
        MerchantNotices.fetch(app, PLACE, entry());
        assertEquals(2, NoticeHealth.droppedCount(app, PLACE));
        // The first PhoneLog entry waiting for the place is of kind NOTICES_FAILING.
        assertEquals(PhoneLog.NOTICES_FAILING, PhoneLog.waiting(app, PLACE).get(0).getString("kind"));

        AppStatusActivity status = Robolectric.buildActivity(AppStatusActivity.class,
                AppStatusActivity.of(app, PLACE)).setup().get();
        // The status screen tags the row "dropped", and the row's first child shows the count.
        ViewGroup row = status.findViewById(R.id.status_lines).findViewWithTag("dropped");
        assertTrue(((TextView) row.getChildAt(0)).getText().toString().contains("2"));

        /* Once the phone shows notices again, the count starts over. */
        shadowOf(notices()).setNotificationsEnabled(true);
        // atAStart finds notifications enabled again and resets the dropped count.
        NoticesAsk.atAStart(app, PLACE);
        assertEquals(0, NoticeHealth.droppedCount(app, PLACE));
    }

    @Test
    public void theNoticesScreenListsTheCatalogueUnderItsHeadingsAndRecordsTheSwitches()
            throws Exception {
        // The catalogue is kept under tag t1 without a fetch, and the screen reads it from there.
        NoticeChoices.keepCatalogue(app, PLACE, "t1", new JSONArray(CATALOGUE));
        NoticesActivity screen = Robolectric.buildActivity(NoticesActivity.class,
                NoticesActivity.of(app, PLACE, false)).setup().get();
        LinearLayout kinds = screen.findViewById(R.id.notices_kinds);
        // Five rows: the action heading, ORDER_NEW, ORDER_LATE, the info heading and PAYOUT.
        assertEquals(5, kinds.getChildCount());
        assertEquals(screen.getString(R.string.notices_group_action),
                ((TextView) kinds.getChildAt(0)).getText().toString());
        assertEquals(screen.getString(R.string.notices_group_info),
                ((TextView) kinds.getChildAt(3)).getText().toString());

        ((Switch) ((ViewGroup) kinds.findViewWithTag("PAYOUT")).getChildAt(0)).performClick();
        // Each kind's row is tagged with the kind and holds its switch first; the click turned
        // PAYOUT on and left ORDER_NEW off.
        assertTrue(NoticeChoices.isOn(app, PLACE, "PAYOUT"));
        assertFalse(NoticeChoices.isOn(app, PLACE, "ORDER_NEW"));
        screen.findViewById(R.id.notices_all_on).performClick();
        // All-on switches on every one of the three catalogue kinds.
        assertEquals(3, NoticeChoices.ringing(app, PLACE).size());
        screen.findViewById(R.id.notices_all_off).performClick();
        assertFalse(NoticeChoices.anyOn(app, PLACE));
    }

    private void answering(int status, String body) {
        // Every fetch appends its request body to sent, so sent.get(n) is the body of the (n+1)th
        // fetch.
        MerchantNotices.road = (origin, sentBody) -> {
            sent.add(sentBody);
            return new OnDutyRoad.Reply(status, body);
        };
    }

    private NotificationManager notices() {
        return app.getSystemService(NotificationManager.class);
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    /** The cards in the shade under the place's tag. */
    private int cards() {
        int count = 0;
        for (StatusBarNotification card : notices().getActiveNotifications()) {
            // Only cards under place 2's tag are counted, so cards of other places are left out.
            if (Places.noticeTag(PLACE).equals(card.getTag())) count++;
        }
        return count;
    }

    private static DirectoryEntry entry() throws Exception {
        return DirectoryEntry.parse(("delivery-shell-entry: 1\ncode: acme-foods\n"
                + "origin: https://shop.acme.example\nname-en: Acme Foods\nname-ar: أكمي للأغذية\n"
                + "role: merchant\nopen: yes\nmin-app: 0.3.0\nicon: none\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String kind(String kind, boolean needsAction, String title) {
        // The same title is used for both languages; the titles are not checked.
        return "{\"kind\":\"" + kind + "\",\"needsAction\":" + needsAction + ",\"titleEn\":\""
                + title + "\",\"titleAr\":\"" + title + "\"}";
    }

    private static String notice(long id, String kind) {
        return "{\"id\":" + id + ",\"kind\":\"" + kind + "\",\"titleEn\":\"Order " + id
                + "\",\"titleAr\":\"طلب\",\"bodyEn\":\"Open it\",\"bodyAr\":\"افتحه\"}";
    }
}
