/*
 * Runs an in-app self-update. onResume either asks for the permission to install apps or starts a
 * worker thread that runs attempt. attempt looks up the advertised version, downloads it into a
 * cache subfolder, checks its size, hash and signer, and copies it into a PackageInstaller
 * session. The worker's Outcome is posted back to the main thread and shown by ended. Committing
 * the session hands control to Android, whose answer comes back to this activity as an
 * ACTION_STATUS intent through onCreate or onNewIntent and is handled by status; the working flag
 * and the stop signal tie these paths together.
 */
package delivery.shell;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import delivery.shell.core.Hex;
import delivery.shell.core.UpdateChecks;
import delivery.shell.core.VersionFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a newer version of the shell, checks it, and asks Android's own installer to
 * put it in.
 *
 * The download and the checks run on a background thread. Whether the update then succeeds
 * is decided by Android's installer, which reports back through a status intent.
 */
public final class InstallActivity extends Activity {

    /**
     * Action carried by the installer's answer; onCreate, onNewIntent and onResume test for it to
     * tell that answer apart from an ordinary start.
     */
    static final String ACTION_STATUS = "delivery.shell.action.INSTALL_STATUS";

    /** Where a downloaded update is kept until Android has taken it. */
    static final String FOLDER = "update";

    /**
     * Result of one attempt as ended sees it: NONE means nothing newer, HANDED means the session
     * was committed, and every other value offers a retry, with FAILED and STOPPED also logged.
     */
    enum Outcome { NONE, NO_CONNECTION, REFUSED, FAILED, HANDED, STOPPED }

    /**
     * The worker posts its Outcome through this handler; onDestroy empties its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Button go;
    private Button other;
    private TextView title;
    private TextView text;
    private TextView message;
    private View progress;

    /**
     * True while an attempt runs and after a hand-off, so onResume does not start a second one.
     */
    private boolean working;
    /**
     * Checked on the main thread before ended touches the views.
     */
    private boolean destroyed;
    /**
     * Stop signal of the latest attempt only: start replaces it for each attempt, so onDestroy
     * stops that one and not an earlier one.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);

    @Override protected void attachBaseContext(Context base) {
        // Resources on this screen come from the context that PersonLanguage.wrap returns.
        super.attachBaseContext(PersonLanguage.wrap(base, PersonLanguage.screenPlace(base)));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        ScreenInsets.padForBarsAndKeyboard(findViewById(R.id.update_root));
        CompanyStore.Loaded stored = CompanyStore.load(this);
        // Styles the screen from the stored entry, or from the refused one when no entry is held.
        CompanyLook.apply(this, stored.entry != null ? stored.entry : stored.refused);

        title = findViewById(R.id.update_title);
        text = findViewById(R.id.update_text);
        message = findViewById(R.id.update_message);
        progress = findViewById(R.id.update_progress);
        go = findViewById(R.id.update_go);
        other = findViewById(R.id.update_other);

        // The installer's answer arrives as a status intent aimed at this activity.
        if (ACTION_STATUS.equals(getIntent().getAction())) {
            status(getIntent());
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is not replaced here, so after a hand-off onResume relies on working, which is
        // still true, to avoid starting again.
        if (ACTION_STATUS.equals(intent.getAction())) status(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Coming back from the settings screen lands here, so a permission just granted starts the
        // update without another tap; a screen opened for a status answer, or with an attempt
        // under way, is left alone.
        if (working || ACTION_STATUS.equals(getIntent().getAction())) return;
        if (mayNotInstall()) {
            showPermission();
        } else {
            start();
        }
    }

    @Override protected void onDestroy() {
        destroyed = true;
        stop.set(true);
        // Drops an outcome that is already queued; one posted later is skipped through destroyed.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- The permission to install apps at all --------------------------------------------

    private boolean mayNotInstall() {
        // Below Android O there is no per-app permission to install apps, so this reports that
        // installing may go ahead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        return !getPackageManager().canRequestPackageInstalls();
    }

    private void showPermission() {
        show(R.string.install_permission_title, getString(R.string.install_permission_text),
                null, false);
        go.setVisibility(View.VISIBLE);
        go.setText(R.string.setup_open_settings);
        // The button only opens settings; onResume checks the permission again on return.
        go.setOnClickListener(v -> {
            try {
                // Opens this app's own entry in the unknown-sources settings.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                message(getString(R.string.install_failed));
            }
        });
        other.setText(R.string.setup_not_now);
        other.setOnClickListener(v -> finish());
    }

    // ---- The update itself ----------------------------------------------------------------

    private void start() {
        working = true;
        // Each attempt gets its own flag, shared only by its worker and its cancel button, so
        // cancelling one attempt does not affect a later one.
        AtomicBoolean local = new AtomicBoolean(false);
        stop = local;

        show(R.string.install_title, getString(R.string.install_downloading), null, true);
        go.setVisibility(View.GONE);
        other.setText(R.string.change_company_no);
        // The flag takes effect only if the worker has not reached the hand-off; a download under
        // way runs on until attempt reads the flag.
        other.setOnClickListener(v -> { local.set(true); finish(); });

        // attempt works against the application context, which stays valid after this activity is
        // gone.
        Context app = getApplicationContext();
        Thread worker = new Thread(() -> {
            Outcome outcome = attempt(app, local);
            main.post(() -> {
                // Runs on the main thread; a destroyed activity's views are left alone.
                if (!destroyed) ended(outcome);
            });
        }, "update-install");
        worker.start();
    }

    private void ended(Outcome outcome) {
        // Cleared so that onResume or the retry button may start again. After a hand-off it stays
        // set: the installer's status answers it, and a return to this screen starts no second one.
        working = outcome == Outcome.HANDED;
        switch (outcome) {
            case NONE:
                show(R.string.install_title, getString(R.string.install_none), null, false);
                break;
            case NO_CONNECTION:
                again(getString(R.string.problem_no_connection));
                break;
            case REFUSED:
                again(getString(R.string.install_refused));
                break;
            case HANDED:
                // Android is showing its own screen now.
                show(R.string.install_title, getString(R.string.install_confirm), null, false);
                break;
            case FAILED:
            case STOPPED:
            default:
                again(getString(R.string.install_failed));
                PhoneLog.add(this, "UPDATE_FAILED",
                        "the update could not be downloaded or checked");
                break;
        }
    }

    private void again(String why) {
        // The empty body hides the text view, so only the reason shows.
        show(R.string.install_title, "", why, false);
        go.setVisibility(View.VISIBLE);
        go.setText(R.string.web_retry);
        // Retry calls start directly, without the permission check that onResume makes.
        go.setOnClickListener(v -> start());
    }

    // ---- The answer from Android's installer ----------------------------------------------

    private void status(Intent intent) {
        // An intent without a status counts as a failure and ends on the retry screen.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The user has to confirm: the nested intent opens Android's confirmation screen, and the
        // final result arrives later as another status intent.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = confirmOf(intent);
            if (confirm != null) {
                try {
                    startActivity(confirm);
                    show(R.string.install_title, getString(R.string.install_confirm),
                            null, false);
                    return;
                } catch (ActivityNotFoundException
                        | SecurityException ignored) {
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            finish();
            return;
        }
        // Any other status, or a confirmation intent that is missing or cannot be started, falls
        // through to the retry screen and a log entry that records the status number.
        again(getString(R.string.install_failed));
        PhoneLog.add(this, "UPDATE_FAILED",
                "Android's installer did not install the update (status " + status + ")");
    }

    private static Intent confirmOf(Intent intent) {
        // From Android 13 the typed getParcelableExtra is used; older releases have only the
        // untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- The screen -----------------------------------------------------------------------

    private void show(int titleRes, String body, String trouble, boolean working) {
        title.setText(titleRes);
        text.setText(body);
        // An empty body hides the view rather than leaving a blank gap.
        text.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        message(trouble);
        // The parameter working shadows the field: it controls only the spinner and leaves the
        // field unchanged.
        progress.setVisibility(working ? View.VISIBLE : View.GONE);
        // Every call hides the main button; callers that need it show it again afterwards.
        go.setVisibility(View.GONE);
    }

    private void message(String text) {
        // Null and empty both clear and hide the message line.
        message.setText(text == null ? "" : text);
        message.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ---- The work, with nothing of Android's surface to touch -----------------------------

    /**
     * Runs on the background thread. What was downloaded is checked completely before
     * Android is asked to install it, and the download folder is emptied afterwards.
     */
    static synchronized Outcome attempt(Context context, AtomicBoolean stop) {
        VersionFile advertised;
        try {
            // A failed lookup is reported as no connection before anything is written to disk.
            advertised = Updates.find();
        } catch (IOException e) {
            return Outcome.NO_CONNECTION;
        }

        if (!Updates.isNewer(advertised)) return Outcome.NONE;

        // The update has its own cache subfolder, so clearing it touches nothing else.
        File folder = new File(context.getCacheDir(), FOLDER);
        File downloaded = new File(folder, advertised.file);
        // Anything here other than what is about to be downloaded is from a previous attempt.
        keepOnly(folder, downloaded);

        // Created after keepOnly, which returns at once while the folder does not exist yet.
        if (!folder.isDirectory() && !folder.mkdirs()) return Outcome.FAILED;

        try {
            // The advertised size goes to the fetcher; a TooLarge it throws is reported as
            // REFUSED, just like a failed check.
            UpdateDownload.fetcher.fetch(
                    UpdateDownload.url("https://directory.shell.example", advertised.file),
                    advertised.size, downloaded);

            // Checked against the advertised size and hash and against this app's own
            // signing certificate.
            UpdateChecks.Refusal refusal = UpdateChecks.check(advertised, downloaded.length(),
                    sha256(downloaded),
                    AppSigner.reader.archive(context, downloaded),
                    AppSigner.reader.own(context));
            // Every kind of refusal maps to the same REFUSED outcome; the finally block below
            // still deletes the file.
            if (refusal != null) return Outcome.REFUSED;

            // The stop flag is read only here, after the checks; once hand has begun, cancelling
            // no longer prevents the commit.
            if (stop.get()) return Outcome.STOPPED;
            // hand copies the whole file into the session before it returns, so the clear in the
            // finally block cannot remove the file before it is used.
            hand(context, downloaded);
            return Outcome.HANDED;
        } catch (UpdateDownload.TooLarge tooLarge) {
            return Outcome.REFUSED;
        } catch (IOException e) {
            // Any other IOException raised in the block, including one from hand, is reported as
            // NO_CONNECTION.
            return Outcome.NO_CONNECTION;
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            // RuntimeException is caught as well, so an unexpected failure in a check or in the
            // installer still produces an outcome instead of ending the worker thread.
            return Outcome.FAILED;
        } finally {
            // The download is removed whatever the outcome.
            clear(folder);
        }
    }

    private static void keepOnly(File folder, File keep) {
        // listFiles returns null while the folder does not exist, as on the first attempt.
        File[] left = folder.listFiles();
        if (left == null) return;
        for (File stale : left) {
            // A file that cannot be deleted now is queued for deletion when the VM exits.
            if (!stale.equals(keep) && !stale.delete()) stale.deleteOnExit();
        }
    }

    /**
     * Copies the downloaded file into a new install session and commits it. The session
     * is abandoned if anything fails on the way.
     */
    private static void hand(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session is tied to this app's own package name.
        params.setAppPackageName(context.getPackageName());

        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk)) {
                // Written under the name update.apk, with the file's length given up front.
                try (OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    // fsync makes the written bytes durable before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
            }

            // All streams are closed before the session is committed.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 a PendingIntent has to declare whether it is mutable; it is made
            // mutable so the installer can add its status extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // The session id serves as the request code, so under FLAG_UPDATE_CURRENT each session
            // gets its own PendingIntent.
            PendingIntent answer = PendingIntent.getActivity(context, id,
                    new Intent(context, InstallActivity.class)
                            .setAction(ACTION_STATUS), flags);
            session.commit(answer.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A failed copy or commit abandons the session before the exception is passed back to
            // attempt.
            installer.abandonSession(id);
            throw e;
        }
    }

    /** SHA-256 of the file, in hex. */
    static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // The hex string is passed to UpdateChecks.check together with the advertised version.
        return Hex.encode(digest.digest());
    }

    private static void clear(File folder) {
        File[] left = folder.listFiles();
        if (left == null) return;
        for (File file : left) {
            // Called from attempt's finally block, so any file still in the folder after an
            // attempt that reached the try is removed or queued for removal at exit.
            if (!file.delete()) file.deleteOnExit();
        }
    }
}
