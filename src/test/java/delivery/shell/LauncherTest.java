/*
 * Checks the way into the app. The declared launch intent starts LauncherActivity, which hands
 * over to CodeActivity as the start screen and finishes, after which one dynamic shortcut with the
 * change-company action appears. WebActivity without a company clears the task back to the
 * launcher. ShellApplication.onCreate reads a place number and a data-folder suffix from a ":cN"
 * process name. The ShellApplication seams and place are static, so they are captured on
 * construction and restored after each test.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The way in: the launcher icon, its change-company shortcut, the way back, and a place's process. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final ShellApplication app = (ShellApplication) RuntimeEnvironment.getApplication();
    /**
     * Captured before any test swaps them, so restore can put the real ones back.
     */
    private final ShellApplication.DataFolder dataFolder = ShellApplication.dataFolder;
    private final ShellApplication.ProcessName processName = ShellApplication.processName;

    @After
    public void restore() {
        ShellApplication.dataFolder = dataFolder;
        ShellApplication.processName = processName;
        // The place is reset too, because onCreate in the last test leaves a value there.
        ShellApplication.place = 0;
    }

    @Test
    public void theIconOpensTheCodeScreenAndPublishesTheShortcut() throws Exception {
        // The intent comes from the manifest rather than a named class, so the test follows
        // whichever activity is declared the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Class.forName with asSubclass builds whichever activity the launch intent names.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start-screen", false));
        // A plain launch carries no problem extra.
        assertFalse(next.hasExtra("delivery.shell.extra.PROBLEM"));
        assertTrue(launcher.isFinishing());
        // CodeActivity is set up from the handed-over intent; the shortcut is polled for after
        // that.
        Robolectric.buildActivity(CodeActivity.class, next).setup();

        // Published off the main thread.
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Publishing happens off the main thread, so the check polls up to 100 times at 50 ms,
        // about five seconds, until a shortcut shows.
        for (int i = 0; i < 100 && shortcuts.getDynamicShortcuts().isEmpty(); i++) Thread.sleep(50);
        List<ShortcutInfo> published = shortcuts.getDynamicShortcuts();
        assertEquals(1, published.size());
        assertEquals(app.getString(R.string.companies_short), published.get(0).getShortLabel().toString());
        Intent change = published.get(0).getIntent();
        assertEquals("delivery.shell.action.CHANGE_COMPANY", change.getAction());
        assertEquals(LauncherActivity.class.getName(), change.getComponent().getClassName());
    }

    @Test
    public void webWithNoCompanyGoesBackToTheLauncher() {
        // create alone is enough: the redirect to the launcher has already been started during
        // onCreate.
        Activity web = Robolectric.buildActivity(WebActivity.class).create().get();
        Intent back = shadowOf(web).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the web screen from the task, so Back does not return to
        // it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPlacesProcessGetsItsDataFolderSuffix() {
        List<String> given = new ArrayList<>();
        // given collects each suffix ShellApplication passes to the data-folder seam.
        ShellApplication.dataFolder = given::add;
        // In ":c3", the digits after "c" become place 3 and "c3" becomes the folder suffix.
        ShellApplication.processName = () -> app.getPackageName() + ":c3";
        app.onCreate();
        assertEquals(3, ShellApplication.place);
        assertEquals(List.of("c3"), given);
        // The app's own process keeps WebView's default folder.
        ShellApplication.processName = app::getPackageName;
        app.onCreate();
        assertEquals(0, ShellApplication.place);
        // Still one suffix: the second onCreate, in the app's own process, passed none.
        assertEquals(List.of("c3"), given);
    }
}
