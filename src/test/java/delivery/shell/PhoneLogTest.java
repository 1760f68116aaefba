/*
 * Exercises the phone log end to end: rows are added for a place, read back capped and cut, then
 * sent to a directory entry's origin. Two static seams are replaced first. The work seam runs
 * tasks inline, so every send finishes before the next assertion. The road seam records each
 * origin and body and returns whatever reply the test has set. The log's stored rows and the
 * process-wide cookies persist from step to step and are wiped after the test.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import delivery.shell.core.DirectoryEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone log: rows kept per place, cut and capped, sent through the road only with a cookie. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        // Clears what PhoneLog keeps for the app, and every cookie, so the next test starts with
        // neither.
        PhoneLog.resetForTests(app);
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void rowsAreKeptPerPlaceCutCappedAndSentWithTheCookie() throws Exception {
        List<String> sent = new ArrayList<>();
        // A one-slot array lets the road lambda read a reply the test sets later; null stands for
        // no answer at all.
        OnDutyRoad.Reply[] answer = {null};
        PhoneLog.work = Runnable::run;
        PhoneLog.road = (origin, body) -> {
            sent.add(origin + " " + body);
            return answer[0];
        };
        // Twenty-five status rows plus the crash row make 26, past the cap of 20 asserted below.
        // The last 20 are rows 6 to 24 and the crash. If the blank third call were kept, the
        // oldest survivor would be row 7 instead.
        for (int i = 0; i < 25; i++) PhoneLog.add(app, 2, "STATUS", "row " + i);
        PhoneLog.add(app, 2, PhoneLog.ENGINE_CRASH, "  gone\nagain " + "x".repeat(300));
        PhoneLog.add(app, 2, "STATUS", " \n ");
        List<JSONObject> rows = PhoneLog.waiting(app, 2);
        assertEquals(PhoneLog.MOST_WAITING, rows.size());
        assertEquals("row 6", rows.get(0).getString("message"));
        // Index 19 is the newest row, the crash text: leading spaces dropped, the line break
        // turned into one space, then cut to MESSAGE_MAX.
        String cut = rows.get(19).getString("message");
        assertEquals(PhoneLog.MESSAGE_MAX, cut.length());
        assertTrue(cut, cut.startsWith("gone again xxx"));
        // Rows are kept per place, so place 3 sees none of place 2's.
        assertTrue(PhoneLog.waiting(app, 3).isEmpty());

        DirectoryEntry acme = DirectoryEntry.parse(("delivery-shell-entry: 1\ncode: acme-foods\n"
                + "origin: https://shop.acme.example\nname-en: Acme Foods\nname-ar: أكمي للأغذية\n"
                + "role: merchant\nopen: yes\nmin-app: 0.3.0\nicon: none\n").getBytes(StandardCharsets.UTF_8));
        // No cookie held: nothing is sent, the rows wait.
        PhoneLog.sendWaiting(app, 2, acme);
        assertTrue(sent.isEmpty());
        // A cookie, but no answer: sent, and kept.
        CookieManager.getInstance().setCookie(acme.origin, "sid=abc");
        PhoneLog.sendWaiting(app, 2, acme);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("https://shop.acme.example {"));
        // Offset 26 skips the 25-character origin and the space the road lambda put after it,
        // leaving the JSON body.
        JSONArray body = new JSONObject(sent.get(0).substring(26)).getJSONArray("rows");
        assertEquals(20, body.length());
        // Rows leave without session or sign-in fields.
        assertFalse(body.getJSONObject(0).has("signedIn") || body.getJSONObject(0).has("session"));
        assertEquals(20, PhoneLog.waiting(app, 2).size());
        // Taken: forgotten.
        answer[0] = new OnDutyRoad.Reply(200, "{}");
        PhoneLog.sendWaiting(app, 2, acme);
        assertTrue(PhoneLog.waiting(app, 2).isEmpty());
        // Refused as malformed: dropped too.
        PhoneLog.add(app, 2, "STATUS", "one more");
        answer[0] = new OnDutyRoad.Reply(400, null);
        PhoneLog.sendWaiting(app, 2, acme);
        // Three sends in all: the no-cookie call sent nothing, then the null, 200 and 400 replies
        // each came from one send.
        assertEquals(3, sent.size());
        assertTrue(PhoneLog.waiting(app, 2).isEmpty());
    }
}
