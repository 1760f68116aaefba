/*
 * Exercises Downloads through its two static seams, fetcher and work, swapping them in each test
 * and putting them back after it. inPlace makes work run each job on the calling thread. It also
 * makes fetcher record the URL, cookie and user agent and write the four PDF magic bytes. The
 * shadow content resolver sends writes for the first media-store Downloads row into a byte stream.
 * The listener turns each saved or failed callback into a string, so order and content are checked
 * by comparing lists once the main looper has run.
 */
package delivery.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The company's files saved into Downloads: fetched from its origin, or handed over by its page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private static final String ORIGIN = "https://shop.example";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();
    private final List<String> fetched = new ArrayList<>();

    private final Downloads.Listener listener = new Downloads.Listener() {
        @Override public void saved(String fileName, String mime, Uri where) {
            heard.add("saved " + fileName + " " + mime + " " + where);
        }
        @Override public void failed() {
            heard.add("failed");
        }
    };

    /**
     * The seams are static, so a test that left them swapped would carry its transport and
     * threading into later tests in the same JVM.
     */
    @After
    public void realSeams() {
        Downloads.fetcher = Downloads.HTTPS;
        Downloads.work = Downloads.ON_A_THREAD;
    }

    /** Runs the saves in place, with a stand-in transport, into a stream standing for the first Downloads entry. */
    private ByteArrayOutputStream inPlace() {
        Downloads.work = Runnable::run;
        // The fetcher receives the URL, cookie and user agent plus an output stream; it records
        // the first three as one line and writes the body to the stream.
        Downloads.fetcher = (url, cookie, userAgent, into) -> {
            fetched.add(url + " | " + cookie + " | " + userAgent);
            into.write("%PDF".getBytes(StandardCharsets.US_ASCII));
        };
        // Robolectric's media store numbers its first entry 1.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(firstEntry(), written);
        return written;
    }

    private static Uri firstEntry() {
        // The collection URI with "/1" appended names the row that the first insert into the media
        // store receives.
        return Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
    }

    @Test
    public void aCompanyDownloadIsSavedAndAForeignOneIsNotTaken() {
        ByteArrayOutputStream written = inPlace();
        // The first fetched line shows that the fetch carries the cookie the WebView cookie store
        // holds for the origin.
        CookieManager.getInstance().setCookie(ORIGIN, "session=abc");
        Uri entry = firstEntry();

        Downloads.fromRoute(activity, ORIGIN, ORIGIN + "/reports/week.pdf", "Page/1",
                "attachment; filename=\"week.pdf\"", "application/pdf", listener);
        // This URL is off the company origin, so the listener hears failed and fetcher is never
        // called, which leaves fetched with one line.
        Downloads.fromRoute(activity, ORIGIN, "https://elsewhere.example/week.pdf", "Page/1",
                null, "application/pdf", listener);
        // Idles the main looper so any callbacks posted there have run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(ORIGIN + "/reports/week.pdf | session=abc | Page/1"), fetched);
        // The heard list follows the call order: the origin route first, then the foreign one.
        assertEquals(List.of("saved week.pdf application/pdf " + entry, "failed"), heard);
        assertArrayEquals("%PDF".getBytes(StandardCharsets.US_ASCII), written.toByteArray());
        // The entry stops pending once written.
        try (Cursor saved = activity.getContentResolver().query(entry,
                new String[] { MediaStore.Downloads.IS_PENDING }, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(0, saved.getInt(0));
        }
    }

    @Test
    public void aPageFileThatDoesNotDecodeFails() {
        inPlace();
        // "not base64!" has characters outside the Base64 alphabet, so decoding fails; only failed
        // is heard and no Downloads row is left behind.
        Downloads.fromPage(activity, "list.csv", "text/csv", "not base64!", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed"), heard);
        try (Cursor none = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
    }
}
