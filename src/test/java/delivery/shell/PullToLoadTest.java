/*
 * Drives PullToLoad with synthetic touch events over a ShellWebView and a marker view. A pull of
 * half the threshold only scales the marker, then hides it on release. A pull beyond the threshold
 * fires the reload callback once.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pulling the page down past its top reloads it, once the pull is long enough. */
@RunWith(RobolectricTestRunner.class)
public class PullToLoadTest {

    @Test
    public void aPullPastTheThresholdReloadsAndAShortOneDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToLoad pull = new PullToLoad(activity, null);
        ShellWebView page = new ShellWebView(activity, null);
        View mark = new View(activity);
        int[] reloads = { 0 };
        pull.watch(page, mark, () -> reloads[0]++);
        // The threshold in pixels is THRESHOLD_DP times the screen density; each move below is
        // measured from the down point at y 100.
        float threshold = PullToLoad.THRESHOLD_DP * activity.getResources().getDisplayMetrics().density;

        touch(pull, MotionEvent.ACTION_DOWN, 100);
        // Reports the page as clamped vertically, as at its top, before the finger moves.
        page.onOverScrolled(0, 0, false, true);
        touch(pull, MotionEvent.ACTION_MOVE, 100 + threshold / 2);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The marker's scale follows the pulled fraction, so half the threshold gives 0.5.
        assertEquals(0.5f, mark.getScaleX(), 0.01f);
        touch(pull, MotionEvent.ACTION_UP, 100 + threshold / 2);
        assertEquals(0, reloads[0]);
        assertEquals(View.GONE, mark.getVisibility());

        touch(pull, MotionEvent.ACTION_DOWN, 100);
        page.onOverScrolled(0, 0, false, true);
        touch(pull, MotionEvent.ACTION_MOVE, 100 + threshold + 5);
        touch(pull, MotionEvent.ACTION_UP, 100 + threshold + 5);
        assertEquals(1, reloads[0]);
    }

    private static void touch(View view, int action, float y) {
        // Down and event times are 0, x is fixed at 50 and there is no meta state; the event is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
