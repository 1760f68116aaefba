package delivery.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Hex;
import delivery.shell.core.Places;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CodeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void answerOverHttpsAgain() {
        DirectoryClient.files = DirectoryClient.HTTPS;
    }

    @Test
    public void aTypedCodeIsLookedUpAndAnAnswerNotSignedByTheDirectoryIsNotBelieved() throws Exception {
        byte[] served = entry("acme-foods", "merchant");
        List<String> asked = new ArrayList<>();
        DirectoryClient.files = (url, max) -> {
            asked.add(url);
            if (url.endsWith("/entries2/acme-foods.txt")) return served;
            if (url.endsWith("/entries2/acme-foods.sig")) return signature();
            throw new DirectoryClient.UnknownCode();
        };
        CodeActivity screen = start(new Intent().putExtra("start-screen", true));
        // The first run's draw-in has drawn the publisher over the screen (and faded since).
        assertEquals(screen.getString(R.string.start_publisher_name), text(screen, R.id.start_name));

        type(screen, "  Acme-Foods ");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.code_progress).getVisibility());
        TextView message = screen.findViewById(R.id.code_message);
        for (int i = 0; i < 200 && message.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("https://directory.shell.example/entries2/acme-foods.txt", asked.get(0));
        assertEquals(screen.getString(R.string.problem_not_believed), message.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.code_progress).getVisibility());
    }

    @Test
    public void whatCannotBeACodeNeverReachesTheNetwork() {
        List<String> asked = new ArrayList<>();
        DirectoryClient.files = (url, max) -> {
            asked.add(url);
            throw new DirectoryClient.UnknownCode();
        };
        CodeActivity screen = start(new Intent());
        for (String typed : new String[] {"acme foods", "a", "../x"}) {
            type(screen, typed);
            assertEquals(screen.getString(R.string.code_not_a_code), line(screen));
        }
        assertTrue(asked.isEmpty());
    }

    @Test
    public void eachProblemHasItsLineAndATooOldAppGoesToTheUpdate() throws Exception {
        CodeActivity screen = start(new Intent());
        Object[][] lines = {
            {DirectoryLookup.Problem.UNKNOWN_CODE, R.string.problem_unknown_code},
            {DirectoryLookup.Problem.NO_CONNECTION, R.string.problem_no_connection},
            {DirectoryLookup.Problem.NOT_BELIEVED, R.string.problem_not_believed},
            {DirectoryLookup.Problem.CLOSED, R.string.problem_closed},
            {DirectoryLookup.Problem.WRONG_ROLE, R.string.problem_wrong_role},
        };
        for (Object[] one : lines) {
            screen.show(DirectoryLookup.Outcome.refused((DirectoryLookup.Problem) one[0]));
            assertEquals(screen.getString((Integer) one[1]), line(screen));
        }

        DirectoryEntry newer = DirectoryEntry.parse(entry("acme-foods", "merchant"));
        screen.show(DirectoryLookup.Outcome.tooOld(newer));
        assertEquals(screen.getString(R.string.problem_app_too_old), line(screen));
        Intent update = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());

        // A problem handed in by the launcher is said at once.
        CodeActivity launched = start(new Intent().putExtra("delivery.shell.extra.PROBLEM", "CLOSED"));
        assertEquals(screen.getString(R.string.problem_closed), line(launched));
    }

    @Test
    public void theWrongRoleQuestionWipesThePlaceItNames() throws Exception {
        CompanyStore.save(context, 2, entry("couriers", "courier"), signature(), false);
        File kept = new File(context.getFilesDir(), "companies/c2/entry.txt");
        assertTrue(kept.exists());

        start(new Intent().putExtra("delivery.shell.extra.PROBLEM", "WRONG_ROLE")
                .putExtra("delivery.shell.extra.WIPE_PLACE", 2));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(kept.exists());
    }

    @Test
    public void aCompanyFoundBehindTheCheckIsShownAndOpenKeepsItsFiles() throws Exception {
        byte[] png = png();
        byte[] bytes = entryTwo("acme-foods", Hex.encode(MessageDigest.getInstance("SHA-256").digest(png)));
        byte[] signature = signature();
        DirectoryLookup.Outcome found = DirectoryLookup.Outcome.found(
                DirectoryEntry.parse(bytes), bytes, signature, false, png);
        CodeActivity screen = start(new Intent());

        screen.show(found);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.code_confirm_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.code_ask_panel).getVisibility());
        assertEquals("Acme Foods", text(screen, R.id.company_name));
        assertEquals("shop.acme.example", text(screen, R.id.company_host));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.company_logo).getVisibility());

        // "Other" goes back to the field; found again, "open" keeps it in the first free place.
        screen.findViewById(R.id.company_other).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.code_ask_panel).getVisibility());
        screen.show(found);
        screen.findViewById(R.id.company_open).performClick();

        File folder = new File(context.getFilesDir(), "companies/c1");
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "entry.txt").toPath()));
        assertArrayEquals(signature, Files.readAllBytes(new File(folder, "entry.sig").toPath()));
        assertArrayEquals(png, Files.readAllBytes(new File(folder, "logo.bin").toPath()));
        assertEquals("directory", new String(Files.readAllBytes(new File(folder, "source.txt").toPath()),
                StandardCharsets.US_ASCII));
        assertEquals(Companies.window(context, 1), shadowOf(screen).getNextStartedActivity().getComponent());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changingTheCompanyWarnsFirstAndReplacesPlaceZero() throws Exception {
        // Place 0 keeps another company, with one of its notices in the shade and its job booked.
        CompanyStore.save(context, 0, entry("zero-shop", "merchant"), signature(), false);
        NotificationManager shade = context.getSystemService(NotificationManager.class);
        shade.notify(Places.noticeTag(0), 41, new Notification.Builder(context, "notice-ORDER_NEW")
                .setSmallIcon(R.drawable.ic_notice).setContentTitle("New order").build());
        MerchantNotices.schedule(context, 0);
        Intent change = new Intent().setAction("delivery.shell.action.CHANGE_COMPANY");
        CodeActivity kept = start(change);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kept.getString(R.string.change_company_warning),
                shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.isFinishing());

        CodeActivity changed = start(change);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(changed.isFinishing());
        byte[] bytes = entry("corner-shop", "merchant");
        changed.show(DirectoryLookup.Outcome.found(DirectoryEntry.parse(bytes), bytes, signature(), false, null));
        changed.findViewById(R.id.company_open).performClick();
        assertEquals("corner-shop", CompanyStore.keptCode(context, 0));
        assertEquals(0, shade.getActiveNotifications().length);
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(Places.noticeJobId(0)));
        assertEquals(Companies.window(context, 0), shadowOf(changed).getNextStartedActivity().getComponent());
    }

    @Test
    public void anAddThatNamesAKeptCompanyIsRefused() throws Exception {
        byte[] bytes = entry("acme-foods", "merchant");
        CompanyStore.save(context, 3, bytes, signature(), false);
        CodeActivity screen = start(new Intent().setAction("delivery.shell.action.ADD_COMPANY"));

        screen.show(DirectoryLookup.Outcome.found(DirectoryEntry.parse(bytes), bytes, signature(), false, null));

        assertEquals(screen.getString(R.string.companies_held_already, "Acme Foods"), line(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.code_confirm_panel).getVisibility());
    }

    private static CodeActivity start(Intent intent) {
        return Robolectric.buildActivity(CodeActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), CodeActivity.class)).setup().get();
    }

    private static void type(CodeActivity screen, String typed) {
        ((EditText) screen.findViewById(R.id.code_field)).setText(typed);
        screen.findViewById(R.id.code_continue).performClick();
    }

    private static String line(CodeActivity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.code_message).getVisibility());
        return text(screen, R.id.code_message);
    }

    private static String text(CodeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A format-one entry; min-app 9.0.0 only matters where the test hands it in as too old. */
    private static byte[] entry(String code, String role) {
        return ("delivery-shell-entry: 1\ncode: " + code + "\norigin: https://shop.acme.example\n"
                + "name-en: Acme Foods\nname-ar: أكمي للأغذية\nrole: " + role + "\nopen: yes\n"
                + "min-app: 9.0.0\nicon: none\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] entryTwo(String code, String logoSha256) {
        return ("delivery-shell-entry: 2\ncode: " + code + "\norigin: https://shop.acme.example\n"
                + "name-en: Acme Foods\nname-ar: أكمي للأغذية\nrole: merchant\nopen: yes\n"
                + "min-app: 0.3.0\nicon: none\nlogo: acme\nlogo-sha256: " + logoSha256 + "\n"
                + "accent: #1565c0\non-accent: #ffffff\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A signature file in the directory's form, signed by no key the shell holds. */
    private static byte[] signature() {
        return (Base64.getEncoder().encodeToString(new byte[70]) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** A PNG of one pixel. */
    private static byte[] png() {
        return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    }
}
