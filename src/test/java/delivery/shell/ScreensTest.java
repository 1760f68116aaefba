/*
 * Opens each screen that needs no company under Robolectric and asserts that every view id its
 * code looks up is present. The update screen is opened twice, from its offer intent and from its
 * required intent. The required intent is built from a parsed directory entry whose min-app is
 * above this build. A second test checks that a kept Arabic language changes a screen's text.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import delivery.shell.core.DirectoryEntry;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen that needs no company opens, with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the screen through create, start and resume, and fails naming the screen's class if any
     * listed id is missing. The built activity is returned for further checks.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent, int... views) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int view : views) {
            assertNotNull(screen.getSimpleName() + " lacks a view", activity.findViewById(view));
        }
        return activity;
    }

    @Test
    public void everyScreenWithoutACompanyOpensWithItsViews() throws Exception {
        Intent plain = new Intent();
        open(ShellSettingsActivity.class, plain, R.id.settings_root, R.id.settings_lock_switch,
                R.id.settings_icon_text, R.id.settings_notices, R.id.settings_status,
                R.id.settings_version);
        open(NoticesActivity.class, plain, R.id.notices_root, R.id.notices_title,
                R.id.notices_kinds, R.id.notices_all_on, R.id.notices_all_off);
        open(NoticesAsk.class, plain, R.id.setup_root, R.id.setup_title, R.id.setup_text,
                R.id.setup_go, R.id.setup_not_now);
        open(AppStatusActivity.class, plain, R.id.status_root, R.id.status_lines,
                R.id.status_send);
        open(UpdateActivity.class, UpdateActivity.offer(context, "0.4.0"), R.id.update_title,
                R.id.update_text, R.id.update_go, R.id.update_other);
        // min-app 9.0.0 puts the entry above this build, so the required screen has a version to
        // name.
        DirectoryEntry needsMore = DirectoryEntry.parse(("delivery-shell-entry: 1\ncode: acme\n"
                + "origin: https://shop.acme.example\nname-en: Acme\nname-ar: أكمي\n"
                + "role: merchant\nopen: yes\nmin-app: 9.0.0\nicon: none\n")
                .getBytes(StandardCharsets.UTF_8));
        Activity required = open(UpdateActivity.class,
                UpdateActivity.required(context, needsMore, false), R.id.update_text);
        assertEquals(true, ((TextView) required.findViewById(R.id.update_text)).getText()
                .toString().contains("9.0.0"));
        open(TrackingSetupActivity.class, plain, R.id.setup_root, R.id.setup_go);
        open(CompaniesActivity.class, plain, R.id.companies_root, R.id.companies_list,
                R.id.companies_add);
        open(CodeActivity.class, plain, R.id.code_root, R.id.code_field, R.id.code_continue,
                R.id.company_open, R.id.company_other);
    }

    @Test
    public void theKeptArabicRelabelsTheScreen() {
        // Keeps Arabic for place 0 before the screen is built, so its labels are read in that
        // language.
        PersonLanguage.keep(context, 0, "ar");
        Activity settings = open(ShellSettingsActivity.class, new Intent());
        String version = ((TextView) settings.findViewById(R.id.settings_version)).getText()
                .toString();
        // The expected text is the version string formatted through the same language-wrapped
        // context, with 0.3.5 as the shown version.
        assertEquals(PersonLanguage.wrap(context, 0).getString(R.string.settings_version, "0.3.5"),
                version);
        // Also demands a code point in the Unicode Arabic block, U+0600 to U+06FF, so the check
        // fails if both sides fall back to English alike.
        assertEquals(true, version.codePoints().anyMatch(c -> c >= 0x0600 && c <= 0x06FF));
    }
}
