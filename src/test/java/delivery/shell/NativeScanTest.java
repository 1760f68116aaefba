/*
 * Builds a NativeScan the way the page bridge feeds one. A Bridge gets a Window whose channel's
 * shell end is a Port, plus a proxy Actions that catches the scanNow request. A ScanHandOver is
 * built from the request's inARow and repeatWindowMs over a fixed list of linear barcode formats.
 * Each JSON answer the shell posts through the Port lands in answers, and each call of the end
 * callback lands in ended. Each scan must answer the page once when it ends, and later reads or
 * cancels must reach nobody.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import delivery.shell.core.ScanHandOver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scan the page asks for with scanNow: what the page hears back, and when the scan ends. */
@RunWith(RobolectricTestRunner.class)
public class NativeScanTest {

    private static final String ORIGIN = "https://shop.example";

    private final List<JSONObject> answers = new ArrayList<>();
    private final List<NativeScan> ended = new ArrayList<>();

    /** The page on the company's origin sends {@code message} over the bridge; the scan is built as WebActivity does. */
    private NativeScan scanNow(String message) throws Exception {
        // shell is the first port of the channel; the Bridge sets its callback, through which the
        // page's message is delivered below.
        Port shell = new Port();
        Bridge.Window window = new Bridge.Window() {
            @Override public WebMessagePort[] openChannel() {
                return new WebMessagePort[] { shell, new Port() };
            }
            @Override public void post(WebMessage message, Uri targetOrigin) {
            }
        };
        // A one-element array, so the proxy's lambda can store the request it catches.
        Bridge.Request[] asked = new Bridge.Request[1];
        // The dynamic proxy returns null for every Actions method, so only scanNow needs handling.
        Bridge.Actions actions = (Bridge.Actions) Proxy.newProxyInstance(Bridge.Actions.class.getClassLoader(),
                new Class<?>[] { Bridge.Actions.class }, (proxy, method, args) -> {
                    if (method.getName().equals("scanNow")) asked[0] = (Bridge.Request) args[0];
                    return null;
                });
        // pageFinished on a URL of the origin opens the channel before the message arrives.
        new Bridge(window, ORIGIN, actions).pageFinished(ORIGIN + "/merchant");
        // Calls the stored callback directly, as if the page had posted on its port.
        shell.callback.onMessage(shell, new WebMessage(message));
        Bridge.Request request = asked[0];
        ScanHandOver mode = new ScanHandOver(request.body.optBoolean("inARow", false),
                request.body.optLong("repeatWindowMs", 0L),
                ScanHandOver.formatsOf("code_128,code_39,code_93,itf,ean_13,ean_8,upc_a,codabar"));
        return new NativeScan(request, mode, ended::add);
    }

    @Test
    public void aScanAnswersTheFirstAcceptedCodeOnceAndEnds() throws Exception {
        NativeScan scan = scanNow("{\"id\":5,\"action\":\"scanNow\",\"inARow\":false}");
        // A QR reading of a foreign URL falls outside the formats, so nothing is answered and the
        // scan goes on.
        scan.read("https://elsewhere.example", "qr_code", 100);
        assertTrue(answers.isEmpty());
        assertFalse(scan.isOver());

        // The spaces around the value are trimmed in the answer.
        scan.read(" 4006381333931 ", "ean_13", 200);
        assertEquals(1, answers.size());
        assertEquals(5, answers.get(0).getLong("id"));
        assertEquals("scanned", answers.get(0).getString("answer"));
        assertEquals("4006381333931", answers.get(0).getString("value"));
        assertEquals("ean_13", answers.get(0).getString("format"));
        assertTrue(scan.isOver());
        assertEquals(1, ended.size());

        // The repeat, another code and a late cancel reach nobody.
        scan.read("4006381333931", "ean_13", 300);
        scan.read("A-17", "code_128", 400);
        // The scan is already over, so the repeat, the new code and the cancel each add nothing.
        scan.cancel();
        assertEquals(1, answers.size());
        assertEquals(1, ended.size());
    }

    @Test
    public void inARowEveryAcceptedCodeIsHandedAndCountedUntilCancelled() throws Exception {
        NativeScan scan = scanNow("{\"id\":6,\"action\":\"scanNow\",\"inARow\":true,\"repeatWindowMs\":1000}");
        assertTrue(scan.inARow());
        // With a 1000 ms window, A-1 at 0 is handed, and A-1 at 500 falls inside the window and is
        // skipped. B-2 at 600 is handed, and A-1 at 2000 is past the window and handed again:
        // three in all.
        scan.read("A-1", "code_128", 0);
        scan.read("A-1", "code_128", 500);
        scan.read("B-2", "code_39", 600);
        scan.read("A-1", "code_128", 2000);
        assertEquals(3, scan.handedCount());
        assertEquals("A-1", scan.lastHanded());
        assertEquals(3, answers.size());
        assertFalse(scan.isOver());

        scan.cancel();
        // The second cancel finds the scan over and adds nothing.
        scan.cancel();
        // Four answers: three scanned and one cancelled with the reason "closed".
        assertEquals(4, answers.size());
        assertEquals("cancelled", answers.get(3).getString("answer"));
        assertEquals("closed", answers.get(3).getString("reason"));
        assertTrue(scan.isOver());
        assertEquals(1, ended.size());
    }

    @Test
    public void abandonAndNotAvailableAnswerOnceAndEndTheScan() throws Exception {
        NativeScan left = scanNow("{\"id\":7,\"action\":\"scanNow\"}");
        left.abandon();
        // The second abandon and the read after it come too late and add no answer.
        left.abandon();
        left.read("A-1", "code_128", 0);
        assertEquals(1, answers.size());
        assertEquals("cancelled", answers.get(0).getString("answer"));
        assertEquals("page left", answers.get(0).getString("reason"));
        assertTrue(left.isOver());

        NativeScan refused = scanNow("{\"id\":8,\"action\":\"scanNow\"}");
        refused.notAvailable("refused");
        // Only the first notAvailable answers, so its reason "refused" is the one the page hears.
        refused.notAvailable("failed");
        assertEquals(2, answers.size());
        assertEquals("not available", answers.get(1).getString("answer"));
        assertEquals("refused", answers.get(1).getString("reason"));
        // ended holds one call for each scan, left and refused.
        assertEquals(2, ended.size());
    }

    /** The shell's end of the channel: what it posts is the page's answers. */
    private final class Port extends WebMessagePort {
        WebMessageCallback callback;

        @Override public void postMessage(WebMessage message) {
            try {
                // Answers must be JSON; a post that isn't fails the test at once.
                answers.add(new JSONObject(message.getData()));
            } catch (Exception notJson) {
                throw new AssertionError(notJson);
            }
        }
        @Override public void close() {
        }
        @Override public void setWebMessageCallback(WebMessageCallback callback) {
            this.callback = callback;
        }
        @Override public void setWebMessageCallback(WebMessageCallback callback, Handler handler) {
            // Both overloads keep the callback and ignore any handler, so delivery runs on the
            // caller's thread.
            this.callback = callback;
        }
    }
}
