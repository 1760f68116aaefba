/*
 * Drives FileChooser with a Host that never holds the camera, records each picker intent instead
 * of launching it, and counts camera permission requests. open stores the page's callback, and
 * result, cancel and the camera answer settle it. Later calls of result or cancel must reach
 * nobody, so answers grows by exactly one per open. params builds single-file open-mode params
 * with the given accept types and capture flag.
 */
package delivery.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's file input: its callback is answered once, with nothing or with the file picked. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private final List<Intent> started = new ArrayList<>();
    private final List<Uri[]> answers = new ArrayList<>();
    private int cameraQuestions;

    private FileChooser chooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new FileChooser(activity, new FileChooser.Host() {
            @Override public boolean holdsCamera() {
                return false;
            }
            @Override public void askForCamera() {
                cameraQuestions++;
            }
            @Override public void startForResult(Intent picker) {
                started.add(picker);
            }
        });
    }

    @Test
    public void cancelledOrRefusedTheCallbackHearsNothingOnce() {
        FileChooser chooser = chooser();
        // Without capture, the chooser starts an ACTION_GET_CONTENT picker typed with the accept
        // type.
        chooser.open(answers::add, params(false, "image/*"));
        assertEquals(Intent.ACTION_GET_CONTENT, started.get(0).getAction());
        assertEquals("image/*", started.get(0).getType());
        // The cancel result answers null; the cancel and the late OK result that follow must not
        // add a second answer.
        chooser.result(Activity.RESULT_CANCELED, null);
        chooser.cancel();
        chooser.result(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://late/1")));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // A photo asked for without the camera: the question is put, and a refusal answers nothing.
        chooser.open(answers::add, params(true, "image/*"));
        assertEquals(1, cameraQuestions);
        // The callback is still held while the camera question is open.
        assertTrue(chooser.waitsForCamera());
        chooser.cameraAnswered(false);
        // Once cancel has run after the refusal, no picker has been started and the callback has
        // been answered null exactly once.
        chooser.cancel();
        assertFalse(chooser.waitsForCamera());
        assertEquals(1, started.size());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void theFilePickedIsHandedBack() {
        FileChooser chooser = chooser();
        chooser.open(answers::add, params(false, "application/pdf"));
        Uri picked = Uri.parse("content://files/7");
        // The picked Uri comes back from the result intent's data as a one-element array.
        chooser.result(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] { picked }, answers.get(0));
    }

    private static FileChooserParams params(boolean capture, String... types) {
        return new FileChooserParams() {
            @Override public int getMode() {
                return MODE_OPEN;
            }
            @Override public String[] getAcceptTypes() {
                return types;
            }
            @Override public boolean isCaptureEnabled() {
                return capture;
            }
            @Override public CharSequence getTitle() {
                return null;
            }
            @Override public String getFilenameHint() {
                return null;
            }
            @Override public Intent createIntent() {
                return null;
            }
        };
    }
}
