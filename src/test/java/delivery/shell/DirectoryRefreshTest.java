package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.TestSigning;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The directory refresh, behind the entry signature check: CompanyStore has no key seam, so here
 * its keys are the test's own (a shadow), and DirectoryRefresh runs on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectoryRefreshTest.TestKeys.class,
        instrumentedPackages = "delivery.shell.DirectoryRefresh")
public class DirectoryRefreshTest {

    /** The keys CompanyStore believes in this test. */
    @Implements(className = "delivery.shell.CompanyStore", isInAndroidSdk = false)
    public static class TestKeys {
        static KeyPair trusted;

        @Implementation
        public static List<PublicKey> keys() {
            return List.of(trusted.getPublic());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreSeams() {
        DirectoryClient.files = DirectoryClient.HTTPS;
        DirectoryRefresh.work = DirectoryRefresh.ON_A_THREAD;
    }

    /** A format-one entry of acme-foods at https://shop.acme.example, under the given name. */
    static byte[] entry(String name) {
        return ("delivery-shell-entry: 1\ncode: acme-foods\norigin: https://shop.acme.example\n"
                + "name-en: " + name + "\nname-ar: أكمي للأغذية\nrole: merchant\nopen: yes\n"
                + "min-app: 0.3.0\nicon: none\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The directory answers {@code entry} signed by {@code key}; every ask is counted. */
    private static void directoryAnswers(List<String> asked, byte[] entry, KeyPair key) throws Exception {
        byte[] sig = TestSigning.signatureFile(key, entry);
        DirectoryClient.files = (url, max) -> {
            asked.add(url);
            return url.endsWith(".sig") ? sig : entry;
        };
    }

    @Test
    public void aBadSignatureWaitsAnHourAndATakenEntryADay() throws Exception {
        TestKeys.trusted = TestSigning.pair();
        byte[] held = entry("Acme Foods");
        CompanyStore.save(app, 0, held, TestSigning.signatureFile(TestKeys.trusted, held), false);
        assertEquals("Acme Foods", CompanyStore.load(app, 0).entry.nameEn);
        DirectoryRefresh.work = Runnable::run;
        List<String> asked = new ArrayList<>();
        List<DirectoryEntry> told = new ArrayList<>();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));

        // Signed by another key: a failure, the held entry stays.
        directoryAnswers(asked, entry("Acme Fresh"), TestSigning.pair());
        DirectoryRefresh.maybe(app, 0, told::add);
        assertEquals(2, asked.size());
        assertEquals("Acme Foods", CompanyStore.load(app, 0).entry.nameEn);

        // The next ask waits an hour.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        DirectoryRefresh.maybe(app, 0, told::add);
        assertEquals(2, asked.size());
        directoryAnswers(asked, entry("Acme Fresh"), TestKeys.trusted);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        DirectoryRefresh.maybe(app, 0, told::add);
        assertEquals(4, asked.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Acme Fresh", told.get(0).nameEn);
        assertEquals("Acme Fresh", CompanyStore.load(app, 0).entry.nameEn);

        // Within the day after an answered ask, nothing is asked.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        DirectoryRefresh.maybe(app, 0, told::add);
        assertEquals(4, asked.size());
        assertEquals(1, told.size());
    }
}
