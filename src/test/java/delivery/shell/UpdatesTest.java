/*
 * Tests the update flow through the static seams of DirectoryClient, Updates, UpdateDownload and
 * AppSigner, each replaced per case and put back after every test. A version file is built as
 * text, signed with a test key pair and served by URL. The download writes fixed bytes and the
 * signer reader reports chosen digests. Each case therefore varies one input: version, hash,
 * signer, signing key or app. The screens are checked for their texts and the activities their
 * buttons start. The install screen is checked for its permission request and a single hand-over.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Hex;
import delivery.shell.core.TestSigning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The update: its two screens, the install attempt behind the version file's signature, and find's refusals. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    /**
     * A fixed digest, written as the version file's signer and reported as this app's own. An
     * archive reported with it is handed over; one reported with another digest is refused.
     */
    private static final String SIGNER = "5a".repeat(32);
    /**
     * The downloaded bytes; their length and SHA-256 fill the version file's size and hash fields.
     */
    private static final byte[] APK = "not really an apk, but these bytes".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreSeams() {
        // Puts each static seam back to its real implementation so a case's replacement does not
        // carry into later tests.
        DirectoryClient.files = DirectoryClient.HTTPS;
        Updates.keys = CompanyStore::keys;
        UpdateDownload.fetcher = UpdateDownload.HTTPS;
        AppSigner.reader = AppSigner.ANDROID;
    }

    /**
     * Builds a version file in the directory's key: value form. The file name follows the version,
     * so 0.4.0 gives merchant-0.4.0.apk, the URL downloadGives expects.
     */
    private static byte[] versionFile(String app, String version, int code, String sha256) {
        return ("delivery-shell-version: 1\napp: " + app + "\nversion: " + version
                + "\nversion-code: " + code + "\nfile: merchant-" + version + ".apk\nsize: " + APK.length
                + "\nsha256: " + sha256 + "\nsigner-sha256: " + SIGNER + "\nissued: 2025-06-01\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The directory answers this version file, signed by {@code signedBy}; the keys trusted are {@code trusted}'s. */
    private static void directoryHolds(byte[] file, KeyPair signedBy, KeyPair trusted) throws Exception {
        // The signature covers the exact file bytes. The seam answers only the two merchant URLs
        // and reports any other as an unknown code.
        byte[] sig = TestSigning.signatureFile(signedBy, file);
        DirectoryClient.files = (url, max) -> {
            if (url.equals("https://directory.shell.example/apps/merchant.txt")) return file;
            if (url.equals("https://directory.shell.example/apps/merchant.sig")) return sig;
            throw new DirectoryClient.UnknownCode();
        };
        // Signing and trusting with different pairs makes the signature fail to verify.
        Updates.keys = () -> List.of(trusted.getPublic());
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Hex of the SHA-256 digest, the form the version file carries.
        return Hex.encode(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The download gives {@link #APK}; the archive is signed by {@code archiveSigner}, this app by {@link #SIGNER}. */
    private static void downloadGives(String archiveSigner) {
        UpdateDownload.fetcher = (url, size, into) -> {
            // Only the 0.4.0 archive may be fetched; the size and destination come from the
            // caller.
            assertEquals("https://directory.shell.example/apps/merchant-0.4.0.apk", url);
            try (FileOutputStream out = new FileOutputStream(into)) {
                out.write(APK);
            }
        };
        // own reports this app's signer and archive the downloaded file's; the refusal case sets
        // them apart.
        AppSigner.reader = new AppSigner.Reader() {
            @Override public String own(Context context) {
                return SIGNER;
            }

            @Override public String archive(Context context, File apk) {
                return archiveSigner;
            }
        };
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void offerAndRequiredScreensShowTheirVersionsAndButtons() throws Exception {
        // The offer names the new version 0.4.0 beside this build's 0.3.5.
        Activity offer = Robolectric.buildActivity(UpdateActivity.class,
                UpdateActivity.offer(app, "0.4.0")).setup().get();
        assertEquals(offer.getString(R.string.update_offer_title), text(offer, R.id.update_title));
        assertEquals(offer.getString(R.string.update_offer_text, "0.4.0", "0.3.5"), text(offer, R.id.update_text));
        assertEquals(offer.getString(R.string.update_now), text(offer, R.id.update_go));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.update_go).getVisibility());
        assertEquals(offer.getString(R.string.update_later), text(offer, R.id.update_other));
        offer.findViewById(R.id.update_go).performClick();
        assertEquals(InstallActivity.class.getName(),
                shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
        offer.findViewById(R.id.update_other).performClick();
        assertTrue(offer.isFinishing());

        DirectoryEntry acme = DirectoryEntry.parse(("delivery-shell-entry: 1\ncode: acme-foods\n"
                + "origin: https://shop.acme.example\nname-en: Acme Foods\nname-ar: أكمي للأغذية\n"
                + "role: merchant\nopen: yes\nmin-app: 0.4.0\nicon: none\n").getBytes(StandardCharsets.UTF_8));
        // min-app 0.4.0 is above this build's 0.3.5, so the entry's English name and both versions
        // appear in the required text.
        Activity required = Robolectric.buildActivity(UpdateActivity.class,
                UpdateActivity.required(app, acme, true)).setup().get();
        assertEquals(required.getString(R.string.update_title), text(required, R.id.update_title));
        assertEquals(required.getString(R.string.update_required_text, "Acme Foods", "0.4.0", "0.3.5"),
                text(required, R.id.update_text));
        assertEquals(View.VISIBLE, required.findViewById(R.id.update_go).getVisibility());
        // With companies waiting on a phone of several places, the other button leads to their list.
        assertEquals(required.getString(R.string.companies_short), text(required, R.id.update_other));
        required.findViewById(R.id.update_other).performClick();
        assertEquals(CompaniesActivity.class.getName(),
                shadowOf(required).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void attemptHandsOnlyADownloadThatMatchesTheSignedVersionFile() throws Exception {
        KeyPair ours = TestSigning.pair();
        // Never set, so no attempt is cancelled partway.
        AtomicBoolean stop = new AtomicBoolean(false);

        // The same version and code as this build: nothing is downloaded.
        directoryHolds(versionFile("merchant", "0.3.5", 8, sha256(APK)), ours, ours);
        UpdateDownload.fetcher = (url, size, into) -> fail("downloaded with nothing newer");
        // Version 0.3.5 with code 8 matches this build, so the fetcher, which fails the test if
        // called, stays unused.
        assertEquals(InstallActivity.Outcome.NONE, InstallActivity.attempt(app, stop));

        // A download whose hash is not the advertised one.
        directoryHolds(versionFile("merchant", "0.4.0", 9, "00".repeat(32)), ours, ours);
        downloadGives(SIGNER);
        // The signer matches here, so the hash mismatch alone causes the refusal.
        assertEquals(InstallActivity.Outcome.REFUSED, InstallActivity.attempt(app, stop));

        // The right bytes, signed by someone else.
        directoryHolds(versionFile("merchant", "0.4.0", 9, sha256(APK)), ours, ours);
        downloadGives("77".repeat(32));
        assertEquals(InstallActivity.Outcome.REFUSED, InstallActivity.attempt(app, stop));
        // Neither refusal opened an installer session.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // Everything matches: the installer's session is committed, and its answer comes back to
        // the install screen.
        downloadGives(SIGNER);
        assertEquals(InstallActivity.Outcome.HANDED, InstallActivity.attempt(app, stop));
        // Exactly one installer session exists. Its commit result comes back as a started activity
        // carrying the install screen's status action.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertNotNull("the session was not committed", answer);
        assertEquals(InstallActivity.ACTION_STATUS, answer.getAction());
        // The download folder in the cache is left empty after the hand-over.
        assertEquals(0, new File(app.getCacheDir(), InstallActivity.FOLDER).list().length);
    }

    @Test
    public void findRefusesAnUnsignedFileAndOneForTheCourier() throws Exception {
        KeyPair ours = TestSigning.pair();
        // Signed by a fresh pair the trusted keys do not include, so find yields no update.
        directoryHolds(versionFile("merchant", "0.4.0", 9, sha256(APK)), TestSigning.pair(), ours);
        assertNull(Updates.find());
        // Correctly signed, but for the courier app, so find yields none for this merchant build.
        directoryHolds(versionFile("courier", "0.4.0", 9, sha256(APK)), ours, ours);
        assertNull(Updates.find());
        // An unreachable directory is the caller's to report.
        DirectoryClient.files = (url, max) -> {
            throw new IOException("offline");
        };
        try {
            Updates.find();
            fail("an unreachable directory read as no update");
        } catch (IOException expected) {
            // reported as no connection by attempt
        }
    }

    @Test
    public void installScreenAsksForThePermissionThePhoneWithholds() throws Exception {
        // The package manager reports no right to install packages, so the screen opens on its
        // permission request.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<InstallActivity> screen = Robolectric.buildActivity(InstallActivity.class).setup();
        Activity install = screen.get();
        assertEquals(install.getString(R.string.install_permission_title), text(install, R.id.update_title));
        assertEquals(install.getString(R.string.install_permission_text), text(install, R.id.update_text));
        assertEquals(View.VISIBLE, install.findViewById(R.id.update_go).getVisibility());
        install.findViewById(R.id.update_go).performClick();
        Intent settings = shadowOf(install).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent targets this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from the settings with the permission, the update is handed over once: a return from
        // Android's confirmation starts no second download.
        KeyPair ours = TestSigning.pair();
        directoryHolds(versionFile("merchant", "0.4.0", 9, sha256(APK)), ours, ours);
        downloadGives(SIGNER);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.pause().resume();
        String confirm = install.getString(R.string.install_confirm);
        // The attempt finishes off the main thread. The loop therefore sleeps and drains the main
        // looper up to 500 times, about five seconds, until the confirmation text appears.
        for (int i = 0; i < 500 && !confirm.equals(text(install, R.id.update_text)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(confirm, text(install, R.id.update_text));
        // A second resume must leave the screen on the same text.
        screen.pause().resume();
        assertEquals(confirm, text(install, R.id.update_text));
    }
}
