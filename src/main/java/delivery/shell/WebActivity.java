package delivery.shell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AndroidRuntimeException;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import delivery.shell.core.CrashLoop;
import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.EntryCheck;
import delivery.shell.core.NoticeLink;
import delivery.shell.core.OriginGate;
import delivery.shell.core.ScanHandOver;
import delivery.shell.core.WebViewVersion;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;

/**
 * The screen that holds the company's page.
 *
 * Only the company's own pages are loaded; the page's requests for the
 * camera, the location and storage are put to the person one at a time.
 * When the company is closed, the page, the scan, the chooser and the
 * bridge are ended and a closed screen is shown instead.
 */
public class WebActivity extends Activity {
    static final String ACTION_OPEN_NOTICE = "delivery.shell.OPEN_NOTICE";
    static final String EXTRA_LINK = "link";

    /**
     * askingFor uses 0 for no open question, so no request code may be 0.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_FILE = 3;
    private static final int REQUEST_STORAGE = 4;

    private static final int REQUEST_LOCATION = 2;

    // Renderer deaths are counted in static memory, since the activity itself
    // is recreated after each one.
    private static final CrashLoop RENDERER_DEATHS =
            new CrashLoop(3, 60000L);

    private WebView web;
    private View errorPanel;
    private ProgressBar progress;
    private StartScreen startScreen;
    private boolean windowFailed;
    private boolean closed;

    private DirectoryEntry company;
    private FileChooser chooser;
    private LockCover lockCover;
    private Bridge bridge;

    // Scanning: the running scan and its native panel.
    private NativeScan scan;
    private ScanPanel scanPanel;
    private boolean scanWaitsForCamera;

    // The page's camera request waiting on the person, and the permission
    // question currently open (0 when none).
    private PermissionRequest waitingCamera;
    private int askingFor;

    // The page's location request waiting on the person.
    private GeolocationPermissions.Callback waitingPlace;
    private String waitingPlaceOrigin;

    // A save waiting on the storage permission, and what to do if it is refused.
    private Runnable waitingStorage;
    private Runnable storageRefused;

    private OnBackInvokedCallback backCallback;

    int place() { return 0; }

    // This build is the merchant app.
    private static boolean courier() {
        // Always false, so every courier() branch is skipped in this build.
        return "courier".equals("merchant");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(PersonLanguage.wrap(base, place()));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // The company is taken here, once, before anything is drawn. A closed
        // company gets the closed screen; a missing one goes back to the
        // launcher; a too old or missing engine gets its own screen.
        CompanyStore.Loaded loaded = CompanyStore.load(this, place());
        if (Companies.several()) Companies.setCurrent(this, place());
        if (loaded.entry == null
                && loaded.refusal == EntryCheck.Refusal.CLOSED
                && loaded.refused != null) {
            company = loaded.refused;
            showClosed();
            return;
        }
        if (loaded.entry == null) {
            startActivity(new Intent().setComponent(IconSwitch.launcherEntry(this))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        company = loaded.entry;
        RecentsName.set(this, place(), company);

        String engine = CodeActivity.engineVersion(this);
        // An unknown version is let through; only a known one below 111 is stopped.
        if (engine != null && !WebViewVersion.isNewEnough(engine, 111)) {
            showNoEngine(R.string.engine_too_old);
            return;
        }

        // Creating a WebView can throw when the phone has no usable provider.
        try {
            setContentView(R.layout.activity_web);
            web = findViewById(R.id.web_view);
            configure(web);
        } catch (AndroidRuntimeException | UnsupportedOperationException
                | InflateException e) {
            // No usable WebView on this phone.
            web = null;
            showNoEngine(R.string.engine_missing_text);
            return;
        }
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.web_root));
        progress = findViewById(R.id.web_progress);
        errorPanel = findViewById(R.id.web_error_panel);
        findViewById(R.id.web_retry).setOnClickListener(v -> retry());
        findViewById(R.id.web_change_company)
                .setOnClickListener(v -> changeCompany());
        startScreen = new StartScreen(this,
                findViewById(R.id.start_screen), this::retry);
        startScreen.show(StartLook.company(this, company,
                CompanyStore.keptLogo(this, place(), company)));
        DirectoryRefresh.logoAtAStart(this, place(), company);
        lockCover = new LockCover(this);
        bridge = new Bridge(Bridge.windowOf(web), company.origin, new PageAsks());
        chooser = new FileChooser(this, new FileChooser.Host() {
            @Override public boolean holdsCamera() {
                return checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
            }

            @Override public void askForCamera() {
                WebActivity.this.askThePerson();
            }

            @Override public void startForResult(Intent picker) {
                startActivityForResult(picker, REQUEST_FILE);
            }
        });

        ((PullToLoad) findViewById(R.id.web_pull)).watch(
                (ShellWebView) web, findViewById(R.id.web_pull_mark),
                this::retry);

        CompanyLook.apply(this, company);

        // From 33 on, back comes through the dispatcher; onBackPressed covers older phones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::goBackOrLeave;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }

        // The page a notification tap points at, otherwise the start page,
        // unless a saved state was restored.
        String notice = noticeAddress(getIntent());
        // restoreState returns null when nothing could be restored, and the page is then loaded
        // fresh. When a saved state is restored, a notice address in the intent is not loaded.
        if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(notice != null ? notice : company.origin + "/merchant");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure(WebView view) {
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); // no file://
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, links that ask for a new window load in this view and pass
        // the same gate.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page keeps its own text size whatever the system font scale.
        settings.setTextZoom(100);
        // Tag the user agent with the shell's name, version and mode.
        settings.setUserAgentString(settings.getUserAgentString()
                + " DeliveryShell/0.3.5 (merchant)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // Don't let the system recolour the page; it keeps its own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(false);
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Only the company's own cookies; third-party ones are refused.
        cookies.setAcceptThirdPartyCookies(view, false);

        ServiceWorkerWebSettings serviceWorkers =
                ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
        serviceWorkers.setAllowFileAccess(false);
        serviceWorkers.setAllowContentAccess(false);

        // No over-scroll glow.
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);

        view.setWebViewClient(new Wall());
        view.setWebChromeClient(new Asks());
        view.setDownloadListener((url, ua, disposition, mime, length) ->
                fileOffered(url, ua, disposition, mime));
    }

    /**
     * Ask for the one permission something waiting on the person is missing,
     * one question at a time: the camera first, then the location, then
     * storage.
     */
    private void askThePerson() {
        // A system dialog is already up. onRequestPermissionsResult calls back here once it is
        // answered, so nothing waiting is lost by returning.
        if (askingFor != 0) return;
        // Three callers share the camera: the page's capture request, the scan and the chooser.
        // One question answers all of them through cameraAnswered.
        if (waitingCamera != null || scanWaitsForCamera
                || chooser.waitsForCamera()) {
            askingFor = REQUEST_CAMERA;
            requestPermissions(new String[] { Manifest.permission.CAMERA },
                    REQUEST_CAMERA);
        } else if (waitingPlace != null) {
            askingFor = REQUEST_LOCATION;
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
        } else if (waitingStorage != null) {
            askingFor = REQUEST_STORAGE;
            requestPermissions(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // The answer lifts the outstanding question.
        if (code == askingFor) askingFor = 0;
        // Granted when any of the asked permissions was granted.
        boolean granted = false;
        // An interrupted request comes back with empty results. Granted then stays false, and
        // every waiter is refused rather than left hanging.
        for (int result : results) {
            granted = granted
                    || result == PackageManager.PERMISSION_GRANTED;
        }
        if (code == REQUEST_CAMERA) {
            cameraAnswered(granted);
        } else if (code == REQUEST_LOCATION && waitingPlace != null) {
            // The page's callback is answered once, for the origin that asked.
            GeolocationPermissions.Callback cb = waitingPlace;
            String origin = waitingPlaceOrigin;
            waitingPlace = null;
            waitingPlaceOrigin = null;
            // Retain is false, so the WebView does not remember the answer, and a later prompt
            // from the page comes back through here.
            cb.invoke(origin, granted, false);
        } else if (code == REQUEST_STORAGE) {
            storageAnswered(granted);
        }
        // Put the next waiting question, if any.
        askThePerson();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The lock cover takes its own results; the rest may be the chooser's.
        LockCover cover = lockCover;
        // The cover is given every result first, so a code both could claim goes to the cover.
        if (cover != null && cover.answered(code, result)) return;
        if (code == REQUEST_FILE) {
            chooser.result(result, data);
        }
    }

    private void cameraAnswered(boolean allowed) {
        if (waitingCamera != null) {
            PermissionRequest req = waitingCamera;
            // Cleared before answering, so askThePerson, which runs after this, no longer counts
            // the page's request as waiting.
            waitingCamera = null;
            if (allowed) req.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            else req.deny();
        }
        if (scanWaitsForCamera) {
            scanWaitsForCamera = false;
            // A scan that has ended meanwhile gets no panel.
            if (scan != null && !scan.isOver()) {
                if (allowed) openScanPanel();
                else scan.notAvailable("refused");
            }
        }
        chooser.cameraAnswered(allowed);
    }

    private void openScanPanel() {
        // The panel's callbacks hold the scan that opened it, not the field. A later scanNow
        // replaces scan, and this panel must still report to and cancel its own scan.
        final NativeScan current = scan;
        scanPanel = new ScanPanel(this, findViewById(R.id.web_root), new ScanPanel.Listener() {
            @Override public void read(String value, String format) {
                current.read(value, format, SystemClock.elapsedRealtime());
                // In a row: show what has been handed so far while the scan goes on.
                if (current.isOver() || current.handedCount() <= 0 || scanPanel == null) return;
                scanPanel.showHanded(current.handedCount(), current.lastHanded());
            }
            @Override public void closedByPerson() {
                current.cancel();
            }
            @Override public void cannotRead(String reason) {
                if ("failed".equals(reason)) {
                    PhoneLog.add(WebActivity.this, place(),
                            "READER_FAILED",
                            "the phone's barcode reader could not read");
                }
                current.notAvailable(reason);
            }
        });
        scanPanel.open(current.inARow());
    }

    private void scanEnded(NativeScan ended) {
        // A scan replaced by a newer one may still report its end. Checking identity keeps that
        // late report from clearing the newer scan or its panel.
        if (ended != scan) return;
        scan = null;
        scanWaitsForCamera = false;
        if (scanPanel != null) {
            scanPanel.close();
            scanPanel = null;
        }
    }

    private void handToThePhone(Uri target) {
        try {
            // BROWSABLE limits the handoff to activities that accept links from a browser, and
            // NEW_TASK opens them outside this task.
            startActivity(new Intent(Intent.ACTION_VIEW, target)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // Nothing opens it; the page stays where it is.
            Toast.makeText(this, R.string.nothing_opens_this, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The renderer is too old, missing or keeps stopping. Say so and offer a
     * retry.
     */
    private void showNoEngine(int message) {
        setContentView(R.layout.activity_no_engine);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.no_engine_root));
        ((TextView) findViewById(R.id.no_engine_text)).setText(message);
        findViewById(R.id.no_engine_retry).setOnClickListener(v -> recreate());
        CompanyLook.apply(this, company);
    }

    /**
     * A page has chosen its language. Keep it and, when it changed, relabel
     * this screen.
     *
     * @return whether it was kept.
     */
    boolean languageFromThePage(String lang) {
        String runningNow = PersonLanguage.kept(this, place());
        if (!PersonLanguage.keep(this, place(), lang)) return false;
        // This is compared with the language kept before keep(), so the screen is relabelled only
        // on a change.
        if (!lang.equals(runningNow)) relabel();
        return true;
    }

    /**
     * Put the shell's own words in the kept language, read through a freshly
     * wrapped context, and set the panels' layout direction to match.
     */
    void relabel() {
        // The activity's own resources keep the language set at attachBaseContext. A freshly
        // wrapped context is needed for the new words to appear before a recreate.
        Context ctx = PersonLanguage.wrap(getBaseContext(), place());
        int[][] labels = {
            { R.id.web_error_title, R.string.web_error_title },
            { R.id.web_error_text, R.string.web_error_text },
            { R.id.web_retry, R.string.web_retry },
            { R.id.web_change_company, R.string.change_company },
            { R.id.web_lock_title, R.string.lock_title },
            { R.id.web_lock_text, R.string.lock_text },
            { R.id.web_lock_unlock, R.string.lock_unlock },
            { R.id.web_lock_phone, R.string.lock_phone },
        };
        for (int[] pair : labels) {
            View label = findViewById(pair[0]);
            // Ids missing from the current layout come back null and are skipped, for example
            // after the closed screen replaced it.
            if (label instanceof TextView) ((TextView) label)
                    .setText(ctx.getString(pair[1])); }
        int dir = ctx.getResources().getConfiguration().getLayoutDirection();
        int[] panels = { R.id.web_error_panel, R.id.web_lock_panel };
        for (int id : panels) {
            View panel = findViewById(id);
            if (panel != null) panel.setLayoutDirection(dir);
        }
    }

    void pageCouldNotOpen() {
        windowFailed = true;
        errorPanel.setVisibility(View.VISIBLE);
        if (startScreen != null) startScreen.hideNow();
    }

    private void retry() {
        windowFailed = false;
        errorPanel.setVisibility(View.GONE);
        String address = web.getUrl();
        // getUrl is null when nothing has loaded yet, and reload would then have nothing to
        // reload, so the start page is loaded instead.
        if (address == null) web.loadUrl(company.origin + "/merchant");
        else web.reload();
    }

    /**
     * End this company's use of the phone: stop its notices, end the scan,
     * the chooser and the bridge, destroy the page, and show the closed
     * screen.
     */
    void showClosed() {
        // Set first: fileOffered and directoryTook read it to ignore this screen once closed.
        closed = true;
        if (courier()) OnDuty.stopFollowing(this);
        else MerchantNotices.stop(this, place());

        if (scan != null) scan.cancel();
        if (chooser != null) chooser.cancel();
        // Nulled so onDestroy does not withdraw the bridge a second time.
        if (bridge != null) { bridge.withdraw(); bridge = null; }
        // Without the cover, onStart, onStop, back and the bridge actions skip it.
        lockCover = null;

        if (web != null) {
            web.stopLoading();
            // Cookies are written out before the page is destroyed.
            CookieManager.getInstance().flush();
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.destroy();
            // With web null, onPause, onResume, onSaveInstanceState and onDestroy leave the page
            // alone.
            web = null;
        }

        setContentView(R.layout.activity_closed);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.closed_root));
        boolean ar = PersonLanguage.arabic(this, place());
        ((TextView) findViewById(R.id.closed_text))
                .setText(getString(R.string.closed_text, ar ? company.nameAr : company.nameEn));
        findViewById(R.id.closed_change_company).setOnClickListener(v -> changeCompany());
        CompanyLook.apply(this, company);
    }

    /**
     * The directory refreshed. A company that was open can have closed
     * since; one that was closed can be open again.
     */
    void directoryTook(DirectoryEntry fresh) {
        // A directory refresh can answer after this screen has started finishing.
        if (isFinishing() || isDestroyed()) return;
        if (!fresh.isOpen()) {
            company = fresh;
            // When already closed, only the entry is replaced; the closed screen is not redrawn.
            if (!closed) showClosed();
        } else if (closed) {
            // The page was destroyed at closing, so opening again means starting again.
            recreate();
        }
    }

    /** Several companies: the picker. One: the code screen. */
    private void changeCompany() {
        if (Companies.several()) {
            startActivity(new Intent(this, CompaniesActivity.class));
            return;
        }
        startActivity(new Intent(this, CodeActivity.class)
                .setAction(CodeActivity.ACTION_CHANGE_COMPANY));
    }

    /**
     * The page offered a download. The company's own files are saved once
     * storage is allowed; other web addresses are handed to the phone.
     */
    private void fileOffered(String url, String userAgent,
                             String contentDisposition, String mimeType) {
        // Downloads offered after closing are dropped.
        if (closed || company == null) return;
        if (Downloads.isTheCompanys(url, company.origin)) {
            String origin = company.origin;
            keepWhenAllowed(
                    () -> Downloads.fromRoute(WebActivity.this,
                            origin, url, userAgent,
                            contentDisposition, mimeType, new Saved(null)),
                    () -> Toast.makeText(WebActivity.this,
                            R.string.download_storage_refused,
                            Toast.LENGTH_LONG).show());
            return;
        }
        // Only web addresses are handed to the phone; any other scheme gets a toast.
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            handToThePhone(Uri.parse(url));
        } else {
            Toast.makeText(WebActivity.this, R.string.download_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Run a save only once storage is allowed. A save already waiting is
     * refused when a newer one takes its place.
     */
    private void keepWhenAllowed(Runnable save, Runnable refused) {
        if (!Downloads.needsStorageQuestion(this)) {
            save.run();
            return;
        }
        // The save being replaced still gets its refusal run, so every save ends in exactly one of
        // its two runnables. A page request, for example, is always answered.
        if (storageRefused != null) storageRefused.run();
        waitingStorage = save;
        storageRefused = refused;
        askThePerson();
    }

    private void storageAnswered(boolean granted) {
        Runnable save = waitingStorage;
        Runnable stop = storageRefused;
        // Both are cleared before either runs, so a save started from inside them is not refused
        // as a leftover.
        waitingStorage = null;
        storageRefused = null;
        if (granted && save != null) save.run();
        else if (stop != null) stop.run();
    }

    /** Reports a save to the page, when it asked, and to the person. */
    private final class Saved implements Downloads.Listener {
        // The page's request, or null for a download the page did not ask through the bridge.
        private final Bridge.Request request;

        Saved(Bridge.Request request) { this.request = request; }

        @Override
        public void saved(String fileName, String mime, Uri where) {
            // The page's request is answered before the finishing check, so the page hears back
            // even when this screen is going away.
            if (request != null) request.answer("saved");
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(WebActivity.this)
                    .setTitle(R.string.download_saved_title)
                    .setMessage(getString(R.string.download_saved_text,
                            fileName))
                    .setPositiveButton(R.string.download_open,
                            (d, w) -> openSaved(where, mime))
                    .setNegativeButton(R.string.download_close, null)
                    .show();
        }

        @Override
        public void failed() {
            if (request != null)
                request.answer("not available", "reason", "failed");
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(WebActivity.this, R.string.download_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void openSaved(Uri uri, String mime) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(WebActivity.this,
                    R.string.download_nothing_opens, Toast.LENGTH_LONG)
                    .show();
        } catch (RuntimeException e) {
            Toast.makeText(WebActivity.this,
                    R.string.download_nothing_opens, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /** Back: behind the lock cover leave; else close the scan, step the page
     *  back, or leave. */
    private void goBackOrLeave() {
        LockCover cover = lockCover;
        // Leaving without finishing keeps the cover over the page when the app comes back.
        if (cover != null && cover.isShowing()) { moveTaskToBack(true); return; }
        if (scanPanel != null && scanPanel.isOpen()) { scan.cancel(); return; }
        // With the error panel up, back leaves the app instead of stepping the page.
        if (web != null && errorPanel.getVisibility() != View.VISIBLE
                && web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    @Override public void onBackPressed() { goBackOrLeave(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the latest tap. A notice is loaded only while a page is showing,
        // not on the closed or engine screens.
        setIntent(intent);
        String notice = noticeAddress(intent);
        if (notice != null && web != null) web.loadUrl(notice);
    }

    /** The page a notification tap points at, on this company's origin, or null. */
    private String noticeAddress(Intent intent) {
        if (intent == null || !ACTION_OPEN_NOTICE
                .equals(intent.getAction())) return null;
        return NoticeLink.urlFor(
                intent.getStringExtra(EXTRA_LINK),
                company.origin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (place() == 0) PushWake.start(this);
        if (web != null) {
            if (courier()) OnDuty.consider(this, company);
            else MerchantNotices.consider(this, place(), company);
        }
        DirectoryRefresh.maybe(this, place(), this::directoryTook);
        // startNotYetAsked is true only on the first resume of this instance, so atAStart runs
        // once; later resumes go straight to the first-notices check.
        if (web != null && startNotYetAsked) atAStart();
        else if (web != null) firstNoticesScreen();
        Updates.maybeOffer(this, startNotYetAsked);
        // Cleared after Updates.maybeOffer has seen true on the first resume.
        startNotYetAsked = false;
    }

    // True until the first onResume of this activity.
    private boolean startNotYetAsked = true;

    private void atAStart() {
        Intent ask = NoticesAsk.atAStart(this, place());
        if (ask != null) startActivity(ask);
        else firstNoticesScreen();
    }

    private void firstNoticesScreen() {
        if (NoticesActivity.merchant()
                && !NoticeChoices.kinds(this, place()).isEmpty()
                && NoticeChoices.firstScreen(this, place())) {
            startActivity(NoticesActivity.of(this, place(), true));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lockCover != null) lockCover.started();
    }

    @Override
    protected void onStop() {
        if (lockCover != null) lockCover.stopped();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onPause() {
        // Only an open panel is cancelled here. While a scan waits on the camera question,
        // scanPanel is still null, and the permission dialog itself pauses this screen, so
        // cancelling then would end the very scan being asked for.
        if (scan != null && scanPanel != null) {
            // Leaving the screen ends an open scan.
            scan.cancel();
        }
        // Cookies are written on every pause, so a process killed in the background keeps the
        // sign-in.
        if (web != null) CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This mirrors the registration, which happens only from 33 on.
        if (backCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        if (chooser != null) chooser.cancel();
        if (bridge != null) bridge.withdraw();
        if (web != null) {
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /** What the page may ask of the shell through the bridge. */
    private final class PageAsks implements Bridge.Actions {
        @Override
        public void scanNow(Bridge.Request request) {
            // Only one scan runs; an earlier one is cancelled before the new one is built.
            if (scan != null) scan.cancel();
            // The barcode formats come from a fixed list, not from the page.
            ScanHandOver mode = new ScanHandOver(
                    request.body.optBoolean("inARow", false),
                    request.body.optLong("repeatWindowMs", 0L),
                    ScanHandOver.formatsOf(
                            "code_128,code_39,code_93,itf,ean_13,ean_8,upc_a,codabar"));
            NativeScan next = new NativeScan(request, mode,
                    WebActivity.this::scanEnded);
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_ANY)) {
                // The new scan is never stored, so nothing waits on it.
                next.notAvailable("no camera");
                return;
            }
            scan = next;
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openScanPanel();
            } else {
                // Held until the person answers the camera question.
                scanWaitsForCamera = true;
                askThePerson();
            }
        }

        @Override
        public void openAppSettings(Bridge.Request request) {
            // Answers whether the settings screen could be opened.
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                request.answer("opened");
            } catch (ActivityNotFoundException | SecurityException e) {
                request.answer("not available");
            }
        }

        @Override
        public void trackingState(Bridge.Request request) {
            if (!courier()) { request.answer("stopped"); return; }
            String[] state = OnDuty.trackingState(WebActivity.this);
            // The first element is the state word; the rest go with it as extra values, so the
            // array must hold at least one.
            request.answer(state[0], Arrays.copyOfRange(state, 1, state.length));
            if (!TrackingService.isRunning()) OnDuty.consider(WebActivity.this, company);
        }

        @Override
        public void openShellSettings(Bridge.Request request) {
            LockCover cover = lockCover;
            if (cover != null && cover.isShowing()) {
                // Nothing opens above the lock cover.
                request.answer("refused");
                return;
            }
            startActivity(ShellSettingsActivity.from(WebActivity.this, place()));
            request.answer("opened");
        }

        @Override
        public void print(Bridge.Request request) {
            // No printing while the lock cover is showing.
            LockCover cover = lockCover;
            if (web == null || (cover != null && cover.isShowing())) {
                request.answer("not available");
                return;
            }
            // For example, the English name "Shop" and the title "Orders" give "Shop — Orders".
            String name = (PersonLanguage.arabic(WebActivity.this, place()) ? company.nameAr : company.nameEn)
                    + " \u2014 " + web.getTitle();
            request.answer(Printing.printer.print(WebActivity.this, web, name)
                    ? "opened" : "not available");
        }

        @Override
        public void saveFile(Bridge.Request request) {
            // Missing fields become empty strings.
            String name = request.body.optString("name", "");
            String type = request.body.optString("type", "");
            String base64 = request.body.optString("base64", "");
            // Same storage question as a download.
            keepWhenAllowed(
                    () -> Downloads.fromPage(WebActivity.this,
                            name, type, base64, new Saved(request)),
                    () -> request.answer("not available",
                            "reason", "refused"));
        }

        @Override
        public void pageLanguage(Bridge.Request request) {
            String lang = request.body.optString("language", "");
            request.answer(languageFromThePage(lang)
                    ? "kept" : "refused");
        }

        @Override
        public void pageLeft() {
            // The page that asked is gone; its scan is abandoned.
            if (scan != null) scan.abandon();
        }
    }

    /** The wall: this company's page and nobody else's. */
    private final class Wall extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // A main-frame load of anything but the company's page gets an empty 403.
            if (req.isForMainFrame()
                    && !OriginGate.isCompanyPage(req.getUrl().toString(), company.origin)) {
                return new WebResourceResponse("text/plain", "utf-8",
                        HttpURLConnection.HTTP_FORBIDDEN, "Not this company's page",
                        Collections.singletonMap(
                                "Cache-Control", "no-store"),
                        new ByteArrayInputStream(new byte[0]));
            }
            // Null lets the WebView load the request itself.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            OriginGate.Verdict verdict = OriginGate.decide(req.getUrl().toString(),
                    company.origin, req.isForMainFrame(),
                    req.hasGesture() && !req.isRedirect());
            if (verdict == OriginGate.Verdict.LOAD) return false;
            if (verdict == OriginGate.Verdict.EXTERNAL) handToThePhone(req.getUrl());
            // Anything but LOAD stays off this WebView, whether it is blocked or handed to the
            // phone.
            return true;
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap icon) {
            // A new load starts clean, so an earlier failure does not hide the error panel's
            // removal.
            windowFailed = false;
            startScreen.pageStarted();
            // The startup cover and the bar would look like two loaders.
            progress.setVisibility(startScreen.showing() ? View.GONE : View.VISIBLE);
            bridge.pageStarted();
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            progress.setVisibility(View.GONE);
            // onPageFinished also fires after a failed main-frame load. Then the error panel stays
            // up, and neither the bridge nor the start screen is told the page finished.
            if (!windowFailed) {
                errorPanel.setVisibility(View.GONE);
                bridge.pageFinished(url);
                startScreen.finished();
            }
            CookieManager.getInstance().flush();
            if (courier()) OnDuty.checkSignedIn(WebActivity.this, company.origin);
            else MerchantNotices.checkSignedIn(WebActivity.this, place(), company.origin);
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Subresource errors leave the page as it is.
            if (req.isForMainFrame()) pageCouldNotOpen();
        }

        @Override
        public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
            // Log whether the renderer crashed or was stopped by the phone.
            boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && detail.didCrash();
            PhoneLog.add(WebActivity.this, place(), "ENGINE_CRASH",
                    crashed ? "the page engine crashed"
                            : "the page engine was stopped by the phone");
            // A WebView whose renderer is gone cannot be used again. It is detached, destroyed and
            // dropped, and returning true keeps the app's process alive.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
            v.destroy();
            web = null;
            if (RENDERER_DEATHS.allow(SystemClock.elapsedRealtime())) {
                recreate();
            } else {
                // Too many deaths in a short time: stop trying.
                showNoEngine(R.string.engine_keeps_stopping);
            }
            return true;
        }
    }

    /** Permissions the page may put before the person, and the progress. */
    private final class Asks extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int percent) {
            progress.setProgress(percent);
            startScreen.progress(percent);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            boolean wantsCamera = false;
            // Other resources in the request, such as audio, are never granted; only video capture
            // is.
            for (String r : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantsCamera = true;
            }
            // Only the company's page, and only the camera.
            if (!wantsCamera
                    || !OriginGate.isCompanyPage(request.getOrigin().toString(), company.origin)) {
                request.deny();
                return;
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Only video is granted, even when the page asked for more.
                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                return;
            }
            // One waiting request at a time; an older one is denied.
            if (waitingCamera != null) waitingCamera.deny();
            waitingCamera = request;
            askThePerson();
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Dropped here so a later camera answer does not grant a cancelled request.
            if (request == waitingCamera) waitingCamera = null;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Only the company's page may ask for the location.
            if (!OriginGate.isCompanyPage(origin, company.origin)) {
                // Retain is false, so a refusal is not remembered for that origin.
                callback.invoke(origin, false, false);
                return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // One waiting request at a time; an older one is refused.
            if (waitingPlace != null) waitingPlace.invoke(waitingPlaceOrigin, false, false);
            waitingPlace = callback;
            waitingPlaceOrigin = origin;
            askThePerson();
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            // The prompt was withdrawn. A later location answer finds no callback and answers
            // nothing.
            waitingPlace = null;
            waitingPlaceOrigin = null;
        }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            // Returning true hands the callback to the chooser, which must answer it, even with
            // nothing.
            chooser.open(callback, params);
            return true;
        }
    }
}
