package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App status: lines from the phone's state, fixes as buttons, and the facts sent to the phone log. */
@RunWith(RobolectricTestRunner.class)
public class AppStatusActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The row of one line, by its key. */
    private static ViewGroup row(Activity status, String key) {
        return status.findViewById(R.id.status_lines).findViewWithTag(key);
    }

    private static void shows(Activity status, String key, String mark, int text) {
        assertEquals(status.getString(R.string.status_line, mark, status.getString(text)),
                ((TextView) row(status, key).getChildAt(0)).getText().toString());
    }

    @Test
    public void linesFollowThePhoneAndSendWritesTheFacts() throws Exception {
        ActivityController<AppStatusActivity> controller =
                Robolectric.buildActivity(AppStatusActivity.class).setup();
        Activity status = controller.get();
        shows(status, "camera", "○", R.string.status_camera_no);
        shows(status, "notices", "○", R.string.status_notices_no);
        shows(status, "battery", "○", R.string.status_battery_no);
        Button fix = (Button) row(status, "camera").getChildAt(1);
        assertEquals(status.getString(R.string.status_fix), fix.getText().toString());
        fix.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(status).getNextStartedActivity().getAction());

        // Set right in the phone's settings: the lines turn on return, and lose their fix.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        shows(status, "camera", "●", R.string.status_camera_yes);
        shows(status, "notices", "●", R.string.status_notices_yes);
        shows(status, "battery", "●", R.string.status_battery_yes);
        assertEquals(1, row(status, "camera").getChildCount());

        status.findViewById(R.id.status_send).performClick();
        List<JSONObject> rows = PhoneLog.waiting(app, 0);
        assertEquals(1, rows.size());
        assertEquals("STATUS", rows.get(0).getString("kind"));
        String facts = rows.get(0).getString("message");
        assertTrue(facts, facts.startsWith("version=0.3.5 "));
        assertTrue(facts, facts.contains(" notices=ok ") && facts.contains(" camera=ok ")
                && facts.endsWith(" android=35"));
        TextView sent = status.findViewById(R.id.status_sent);
        assertEquals(View.VISIBLE, sent.getVisibility());
        assertEquals(status.getString(R.string.status_sent), sent.getText().toString());
    }
}
