/*
 * Checks IconSwitch, which keeps one launcher entry enabled at a time: either the app's own
 * LauncherActivity or an alias from IconSwitch.KNOWN for a company's icon. launcherEntries asks
 * the package manager which enabled activities of the package answer MAIN with LAUNCHER, which is
 * what a home screen would list. The settings screen offers the way back only while an alias is
 * shown. keepTrue matches the shown alias to the entries held, and BootReceiver restores the app's
 * entry after a package update.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;

import delivery.shell.core.DirectoryEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher icon: switched both ways from the settings screen, and kept true and present. */
@RunWith(RobolectricTestRunner.class)
public class IconSwitchTest {

    private static final String APP = LauncherActivity.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher entries of the app that are enabled now. */
    private List<String> launcherEntries() {
        // setPackage limits the query to this app, so launcher activities of other installed
        // packages don't count.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static DirectoryEntry withIcon(String icon) throws Exception {
        // Only the icon line varies; the rest is a format-one entry that parse accepts.
        return DirectoryEntry.parse(("delivery-shell-entry: 1\ncode: acme-foods\n"
                + "origin: https://shop.acme.example\nname-en: Acme Foods\nname-ar: أكمي\n"
                + "role: merchant\nopen: yes\nmin-app: 0.3.0\nicon: " + icon + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theSettingsRowSwitchesTheIconBothWays() {
        ActivityController<ShellSettingsActivity> screen =
                Robolectric.buildActivity(ShellSettingsActivity.class).setup();
        Button button = screen.get().findViewById(R.id.settings_icon_button);
        // No company: nothing to offer.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(Collections.singletonList(APP), launcherEntries());

        // aliasOf maps an icon name to an alias class name; the second test shows it gives null
        // for an unknown name.
        String demo = IconSwitch.KNOWN.aliasOf("demo");
        IconSwitch.useCompanyIcon(app, demo);
        // Switching enables the alias and leaves the app's own entry off, so exactly one entry
        // remains.
        assertEquals(Collections.singletonList(demo), launcherEntries());
        assertEquals(demo, IconSwitch.shownAlias(app));

        // The alias was set after the screen was built; cycling through stop, restart and resume
        // makes the screen show the button for it.
        screen.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.settings_icon_back), button.getText().toString());
        // The click switches back to the app icon and hides the row again.
        button.performClick();
        assertEquals(Collections.singletonList(APP), launcherEntries());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void keepTrueFollowsTheHeldAndAnUpdateLeavesAnIcon() throws Exception {
        String hudhud = IconSwitch.KNOWN.aliasOf("hudhud");
        assertEquals(null, IconSwitch.KNOWN.aliasOf("unknown"));
        // An entry with "icon: none" maps to no alias.
        assertEquals(null, IconSwitch.aliasOf(withIcon("none")));
        IconSwitch.useCompanyIcon(app, hudhud);
        // Still held: the company's icon stays; held no more: the app's icon is back.
        IconSwitch.keepTrue(app, withIcon("hudhud"));
        assertEquals(Collections.singletonList(hudhud), launcherEntries());
        // An empty list holds no entry naming the shown icon, so the app's own entry comes back.
        IconSwitch.keepTrue(app, Collections.<DirectoryEntry>emptyList());
        assertEquals(Collections.singletonList(APP), launcherEntries());

        // An update that dropped the shown alias leaves no launcher entry on; the receiver puts
        // the app's own back.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, APP),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        assertEquals(Collections.emptyList(), launcherEntries());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(Collections.singletonList(APP), launcherEntries());
    }
}
