package delivery.shell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.Switch;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The app lock: its switch in the settings, and when it covers the app again. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void fingerEnrolled(boolean enrolled) {
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(enrolled);
    }

    @Test
    public void withAFingerTheSwitchTurnsTheLockOnAndOff() {
        fingerEnrolled(true);
        ShellSettingsActivity settings = Robolectric.buildActivity(ShellSettingsActivity.class).setup().get();
        Switch lock = settings.findViewById(R.id.settings_lock_switch);
        assertTrue(lock.isEnabled());
        assertFalse(lock.isChecked());
        assertTrue(settings.findViewById(R.id.settings_lock_note).getVisibility() == View.GONE);
        lock.performClick();
        assertTrue(lock.isChecked());
        assertTrue(AppLock.isOn(app));
        lock.performClick();
        assertFalse(lock.isChecked());
        assertFalse(AppLock.isOn(app));
    }

    @Test
    public void withoutAFingerTheSwitchStaysOffWithItsNote() {
        fingerEnrolled(false);
        ShellSettingsActivity settings = Robolectric.buildActivity(ShellSettingsActivity.class).setup().get();
        Switch lock = settings.findViewById(R.id.settings_lock_switch);
        assertFalse(lock.isEnabled());
        assertFalse(lock.isChecked());
        assertTrue(settings.findViewById(R.id.settings_lock_note).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anOldFlagStaysOnUntilItsSwitchFileIsWritten() throws Exception {
        app.getSharedPreferences(AppLock.PREFERENCES, 0).edit().putBoolean("on", true).apply();
        // A files folder that is not a folder: the switch file cannot be written.
        File files = app.getFilesDir();
        assertTrue(files.delete() && files.createNewFile());
        assertTrue(AppLock.isOn(app));
        assertTrue(files.delete() && files.mkdir());
        assertTrue(AppLock.isOn(app));
        assertTrue(new File(files, "app-lock.on").exists());
    }

    @Test
    public void coversAgainOnlyAfterFiveMinutesAway() {
        fingerEnrolled(true);
        AppLock.set(app, true);
        assertFalse(AppLock.mustCover(app));
        AppLock.wentAway(app);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299));
        assertFalse(AppLock.mustCover(app));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(AppLock.mustCover(app));
        AppLock.passed(app);
        assertFalse(AppLock.mustCover(app));

        // With neither a finger nor a screen lock left, the lock goes off for good.
        fingerEnrolled(false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        assertFalse(AppLock.mustCover(app));
        assertFalse(AppLock.isOn(app));
    }
}
