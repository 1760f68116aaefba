/*
 * Walks the tracking setup screen through each step, checking its title, text and button. Each
 * permission a step asks for is granted through Robolectric. The battery setting and the device
 * maker are faked so the last two steps appear. One activity serves every step across pause and
 * resume. The test ends by checking that a fresh setup closes at once when nothing is due.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** The courier's tracking setup: its steps in TrackingSteps' order, and its end when none is due. */
@RunWith(RobolectricTestRunner.class)
public class TrackingSetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Compares the three texts with the given string resources, so a step is identified by its
     * strings.
     */
    private static void shows(Activity setup, int title, int text, int button) {
        assertEquals(setup.getString(title), ((TextView) setup.findViewById(R.id.setup_title)).getText().toString());
        assertEquals(setup.getString(text), ((TextView) setup.findViewById(R.id.setup_text)).getText().toString());
        assertEquals(setup.getString(button), ((TextView) setup.findViewById(R.id.setup_go)).getText().toString());
    }

    /** Taps "go", and the phone grants what the step asked for. */
    private void grants(TrackingSetupActivity setup, String permission) {
        setup.findViewById(R.id.setup_go).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(setup).getLastRequestedPermission();
        // The click must have asked for the expected permission, among any others.
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(permission));
        // Grants every permission asked, then delivers the result directly. A new int array holds
        // zeros, which is PERMISSION_GRANTED for each.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
    }

    @Test
    public void stepsComeInOrderAndSetupEndsWhenNoneIsDue() {
        // The build's maker selects the maker-specific step and the settings target checked near
        // the end.
        ShadowBuild.setManufacturer("Xiaomi");
        ActivityController<TrackingSetupActivity> controller =
                Robolectric.buildActivity(TrackingSetupActivity.class).setup();
        TrackingSetupActivity setup = controller.get();
        // The order checked: place, background location, notices, battery, then the maker's page.
        shows(setup, R.string.setup_place_title, R.string.setup_place_text, R.string.setup_go);
        grants(setup, Manifest.permission.ACCESS_FINE_LOCATION);
        shows(setup, R.string.setup_always_title, R.string.setup_always_text, R.string.setup_go);
        grants(setup, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shows(setup, R.string.setup_notices_title, R.string.setup_notices_text, R.string.setup_go);
        grants(setup, Manifest.permission.POST_NOTIFICATIONS);

        // The battery step sends the person to the app's details, and moves on when they come back.
        shows(setup, R.string.setup_battery_title, R.string.setup_battery_text, R.string.setup_open_settings);
        setup.findViewById(R.id.setup_go).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(setup).getNextStartedActivity().getAction());
        // Marks the package as ignoring battery optimization before the resume, so the step's
        // check finds it settled.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();

        shows(setup, R.string.maker_title, R.string.maker_text_xiaomi, R.string.setup_open_settings);
        assertFalse(setup.isFinishing());
        setup.findViewById(R.id.setup_go).performClick();
        // The maker step opens a component in the maker's settings package.
        assertTrue(shadowOf(setup).getNextStartedActivity().getComponent().getPackageName().contains("miui"));
        controller.pause().resume();
        // Coming back from the maker's page finishes the setup and records that it was offered.
        assertTrue(setup.isFinishing());
        assertTrue(OnDutyPrefs.setupOffered(app));

        // With everything settled, a new setup ends at once.
        assertTrue(Robolectric.buildActivity(TrackingSetupActivity.class).setup().get().isFinishing());
    }
}
