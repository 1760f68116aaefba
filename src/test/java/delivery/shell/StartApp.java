/*
 * Runs the app's first screens by hand rather than testing them. A directory stub is started as a
 * separate Java process. The launcher activity is found through the manifest's MAIN/LAUNCHER match
 * and built. Then the screen it starts next, or one named by a property, is built in turn. That
 * screen's visible texts are printed depth first and its window is drawn into a PNG. The stub
 * process is destroyed in a finally block whatever happens in between.
 */
package delivery.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: `mvn -B test -Pstart` (README). Starts the directory stand-in, sends the
 * launcher's MAIN/LAUNCHER intent, follows where the launcher routes, and prints the visible texts
 * of the screen that opens, with a picture of it in target/start.png. With -Dstart.code=CODE the
 * code is typed into the code screen and its answer is printed as well; -Dstart.screen=NAME opens
 * that screen (e.g. ShellSettingsActivity) instead, and -Dstart.language=ar keeps the person's
 * language first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Process directory = directoryStandIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String language = System.getProperty("start.language", "");
            if (!language.isEmpty()) PersonLanguage.keep(app, 0, language);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The first activity the package offers for the launcher intent; its class is then
            // loaded by name.
            String first = app.getPackageManager().queryIntentActivities(launcher, 0)
                    .get(0).activityInfo.name;
            Robolectric.buildActivity(Class.forName(first).asSubclass(Activity.class),
                    launcher.setClassName(app, first)).setup();
            // The launcher screen routes by starting another activity, which Robolectric records
            // rather than opens; that recorded intent names the screen to show.
            Intent next = shadowOf(app).getNextStartedActivity();
            String asked = System.getProperty("start.screen", "");
            if (!asked.isEmpty()) next = new Intent().setClassName(app, "delivery.shell." + asked);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            String code = System.getProperty("start.code", "");
            if (!code.isEmpty() && screen instanceof CodeActivity) {
                ((EditText) screen.findViewById(R.id.code_field)).setText(code);
                screen.findViewById(R.id.code_continue).performClick();
                // Polls while the progress view shows: up to 150 rounds of 100 ms, about 15
                // seconds. The main looper is idled each round so results posted by the lookup
                // reach the screen.
                for (int i = 0; i < 150 && screen.findViewById(R.id.code_progress).isShown(); i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
            }
            // Runs two seconds of main-looper time so delayed posts settle before the screen is
            // read.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            print(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // Width and height are raised to at least 1, since a bitmap cannot be created with a
            // zero size.
            Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                    Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath() + " ==");
        } finally {
            if (directory != null) directory.destroy();
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            // An empty text field prints its hint in brackets, so blank fields still show.
            if (shown.isEmpty() && view instanceof EditText) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }

    /** The stand-in of the directory (stubs/directory), on this machine, and its trust store. */
    private static Process directoryStandIn() throws Exception {
        // The trust store named by the JVM property is deleted first, so its reappearance signals
        // that the stub has written it.
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        trust.delete();
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/directory/DirectoryStub.java", "stubs/directory/sample", "443",
                trust.getPath()).inheritIO().start();
        // Waits up to 300 rounds of 100 ms, 30 seconds, stopping early if the stub exits, then
        // half a second more.
        for (int i = 0; i < 300 && !trust.isFile() && process.isAlive(); i++) Thread.sleep(100);
        Thread.sleep(500);
        return process;
    }
}
