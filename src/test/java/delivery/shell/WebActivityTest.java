/*
 * Drives the web window through Robolectric. Before each test a company entry, signed with a test
 * key pair, is saved at place 0. The window is then built from the exact intent Companies.open
 * sends, and its WebView, clients and message port are exercised through shadows. The tests check
 * the loaded URL, the start-screen route after loading, how links to other origins are handed out,
 * the error panel with retry, the bridge's answers, and the lock that appears after five minutes
 * away. The refresh seam replaced in setup is restored to DirectoryRefresh.ON_A_THREAD after each
 * test.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import delivery.shell.core.BridgeRules;
import delivery.shell.core.TestSigning;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** The company's window, behind the entry signature check: its page, its bridge and its lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DirectoryRefreshTest.TestKeys.class, ShadowServiceWorkerController.class})
public class WebActivityTest {

    // The assertions expect the saved entry to carry this origin: the first load is ORIGIN +
    // "/merchant", and same-origin taps are judged against it.
    private static final String ORIGIN = "https://shop.acme.example";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void keepABelievedCompany() throws Exception {
        // TestKeys is installed as a shadow through @Config. The signature file saved below is
        // made with this same pair, so the entry's signature check passes only while the two
        // match.
        DirectoryRefreshTest.TestKeys.trusted = TestSigning.pair();
        byte[] entry = DirectoryRefreshTest.entry("Acme Foods");
        // Place 0 is the place window() later opens through Companies.open, so this is the entry
        // every test's window reads.
        CompanyStore.save(app, 0, entry,
                TestSigning.signatureFile(DirectoryRefreshTest.TestKeys.trusted, entry), false);
        // The directory refresh and the update look-up ask nobody here.
        DirectoryRefresh.work = asked -> {};
    }

    @After
    public void restoreSeams() {
        // The seam is static, so without this the no-op work set in setup would carry into later
        // test classes in the same run.
        DirectoryRefresh.work = DirectoryRefresh.ON_A_THREAD;
    }

    /** The window built from the intent that Companies.open sends for place 0. */
    private ActivityController<? extends WebActivity> window() throws Exception {
        // A plain Activity only serves as the caller of Companies.open. The intent it starts is
        // captured from its shadow, not launched.
        Activity from = Robolectric.buildActivity(Activity.class).get();
        Companies.open(from, 0);
        Intent opened = shadowOf(from).getNextStartedActivity();
        // The class is read from the intent, not named in the test. The test therefore follows
        // whichever WebActivity subclass Companies.open picks, and the same extras reach the
        // window.
        return Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(WebActivity.class), opened);
    }

    @Test
    public void theWindowLoadsTheCompanysPageAndHandsOtherOriginsToThePhone() throws Exception {
        WebActivity window = window().setup().get();
        WebView web = window.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        WebViewClient client = page.getWebViewClient();
        assertEquals(ORIGIN + "/merchant", page.getLastLoadedUrl());
        // Clears what setup started, so the next getNextStartedActivity returns only the intent
        // for the foreign link.
        shadowOf(window).clearNextStartedActivities();

        // The page finishes: past the minimum the start screen leaves, its route drawn complete at once.
        page.getWebChromeClient().onProgressChanged(web, 40);
        // Reporting progress 40 first leaves the route partly drawn. Advancing the main looper by
        // StartScreen.MINIMUM_MS then passes the start screen's minimum time before the page
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartScreen.MINIMUM_MS));
        client.onPageFinished(web, ORIGIN + "/merchant");
        // The leave, then the next frames: the route stays complete.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        RouteView route = window.findViewById(R.id.start_route);
        float[] reached = new float[1];
        // The anonymous Canvas keeps only the end x of the last drawLine call, so reached[0] is
        // where the route's line stops.
        route.draw(new Canvas() {
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                reached[0] = x1;
            }
        });
        float density = app.getResources().getDisplayMetrics().density;
        // The expected end is the width minus the end padding minus 9 dp in pixels. For example,
        // with density 2, width 400 and end padding 24, that is 400 - 24 - 18 = 358. The 0.5
        // tolerance absorbs float rounding.
        assertEquals(route.getWidth() - route.getPaddingEnd() - 9f * density, reached[0], 0.5f);

        // A same-origin tap returns false, so the WebView loads it itself. A foreign tap returns
        // true and goes out as an ACTION_VIEW intent, while the last loaded URL stays the company
        // page.
        assertFalse(client.shouldOverrideUrlLoading(web, tap(ORIGIN + "/merchant/orders")));
        assertTrue(client.shouldOverrideUrlLoading(web, tap("https://elsewhere.example/x")));
        Intent handed = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("https://elsewhere.example/x", handed.getDataString());
        assertEquals(ORIGIN + "/merchant", page.getLastLoadedUrl());

        // The error argument is null, and only the panel's visibility is checked. Retry must hide
        // the panel and call reload exactly once, as counted by the shadow.
        client.onReceivedError(web, tap(ORIGIN + "/merchant"), null);
        View error = window.findViewById(R.id.web_error_panel);
        assertEquals(View.VISIBLE, error.getVisibility());
        window.findViewById(R.id.web_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void theBridgeOpensTheSettingsRelabelsInArabicAndRefusesWhatItDoesNotName() throws Exception {
        WebActivity window = window().setup().get();
        WebView web = window.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, ORIGIN + "/merchant");
        // After onPageFinished the window has created a message channel. Port 1 of the first pair
        // acts as the page's end: posting on it reaches the window, and the window's replies
        // collect in getReceivedMessages.
        RoboWebMessagePort pageEnd = shadowOf(web).getCreatedPorts().get(0)[1];
        shadowOf(window).clearNextStartedActivities();

        pageEnd.postMessage(new WebMessage("{\"id\":1,\"action\":\"openShellSettings\"}"));
        Intent settings = shadowOf(window).getNextStartedActivity();
        assertEquals(ShellSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The default -1 would show up if the window left out the place extra. The window was
        // opened for place 0, so that is what must be passed on.
        assertEquals(0, settings.getIntExtra(ShellSettingsActivity.EXTRA_PLACE, -1));

        // The Arabic label is built from a copy of the configuration, so the app's resources stay
        // as they are. The first check shows the button starts in another language, so the later
        // equality can only come from the pageLanguage message.
        Configuration arabic = new Configuration(app.getResources().getConfiguration());
        arabic.setLocale(new Locale("ar"));
        String retry = app.createConfigurationContext(arabic).getString(R.string.web_retry);
        assertNotEquals(retry, text(window, R.id.web_retry));
        pageEnd.postMessage(new WebMessage("{\"id\":2,\"action\":\"pageLanguage\",\"language\":\"ar\"}"));
        assertEquals(retry, text(window, R.id.web_retry));

        pageEnd.postMessage(new WebMessage("{\"id\":3,\"action\":\"wipeThePhone\"}"));
        // Replies are recorded in order, and each carries its request's id: "opened", "kept", then
        // BridgeRules.refused for the action the bridge does not name.
        assertEquals(List.of("{\"id\":1,\"answer\":\"opened\"}", "{\"id\":2,\"answer\":\"kept\"}",
                BridgeRules.refused(3)), pageEnd.getReceivedMessages());
    }

    @Test
    public void afterFiveMinutesAwayTheLockCoversTheWindowAndAFingerLiftsIt() throws Exception {
        // Biometrics are reported available and the app lock is switched on before the window is
        // built, so the window sees both from its first start.
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(true);
        AppLock.set(app, true);
        ActivityController<? extends WebActivity> controller = window().setup();
        View lock = controller.get().findViewById(R.id.web_lock_panel);
        View pages = controller.get().findViewById(R.id.web_pull);
        assertEquals(View.GONE, lock.getVisibility());

        controller.pause().stop();
        // The shadow clock moves five minutes and one second while the window is stopped. On
        // resume the lock panel shows and the pages become INVISIBLE rather than GONE.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
        controller.restart().start().resume();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.INVISIBLE, pages.getVisibility());

        // Completes the pending prompt session. idle() then runs the callbacks it posted, which
        // hide the lock and show the pages again.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, pages.getVisibility());
    }

    /** A main-frame request the person tapped. */
    private static WebResourceRequest tap(String url) {
        // Answers as a GET main-frame request with a user gesture, no redirect and no headers. The
        // same object serves both shouldOverrideUrlLoading and onReceivedError.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String text(Activity window, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) window.findViewById(id)).getText().toString();
    }
}
