package delivery.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import delivery.shell.core.DirectoryEntry;

import java.util.Collections;
import java.util.List;

/**
 * The launcher icon: the app's own (LauncherActivity's launcher entry), or the icon of a company
 * held here whose entry names one of the icons this build carries, shown through an alias of
 * LauncherActivity in the manifest. Exactly one launcher entry is enabled at a time: while an
 * alias shows, LauncherActivity's own entry is switched off, so the person sees one icon.
 */
final class IconSwitch {

    private IconSwitch() {}

    /** The icons this build carries. */
    static final Known KNOWN = new Known();

    /** The icons an entry may name, each beside the launcher alias that shows it. */
    static final class Known {

        /** The icon's word in the entry, then the alias's class name in the manifest. */
        private final String[][] pairs = {
            {"demo", "delivery.shell.IconDemo"},
            {"hudhud", "delivery.shell.IconHudhud"},
        };

        private Known() {}

        /** The alias that shows the icon, or null for an icon this build does not carry (or none). */
        String aliasOf(String icon) {
            for (String[] pair : pairs) {
                if (pair[0].equals(icon)) return pair[1];
            }
            return null;
        }
    }

    /** The alias of the company's icon, or null when there is no company or no icon carried here. */
    static String aliasOf(DirectoryEntry entry) {
        return entry == null ? null : KNOWN.aliasOf(entry.icon);
    }

    /** The enabled alias, or null while the app's own icon shows. */
    static String shownAlias(Context context) {
        PackageManager packages = context.getPackageManager();
        for (String[] pair : KNOWN.pairs) {
            // The aliases are disabled in the manifest, so only an explicit enable shows one.
            if (packages.getComponentEnabledSetting(new ComponentName(context, pair[1]))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return pair[1];
            }
        }
        return null;
    }

    /** The launcher entry that shows now: the enabled alias, else LauncherActivity. */
    static ComponentName launcherEntry(Context context) {
        String alias = shownAlias(context);
        return alias != null ? new ComponentName(context, alias)
                : new ComponentName(context, LauncherActivity.class);
    }

    /** Shows the app's own icon: LauncherActivity's entry on, every alias off. */
    static void useAppIcon(Context context) {
        // The app's entry goes on before the aliases go off, so there is never none.
        set(context, new ComponentName(context, LauncherActivity.class), true);
        for (String[] pair : KNOWN.pairs) {
            set(context, new ComponentName(context, pair[1]), false);
        }
        // The change-company shortcut follows the entry that shows.
        Shortcuts.publishInBackground(context.getApplicationContext());
    }

    /** Shows the icon of the given alias (one of KNOWN's): that alias on, the others and the app's
     *  own entry off. */
    static void useCompanyIcon(Context context, String alias) {
        // The chosen alias goes on first, so there is never no launcher entry.
        set(context, new ComponentName(context, alias), true);
        for (String[] pair : KNOWN.pairs) {
            if (!pair[1].equals(alias)) set(context, new ComponentName(context, pair[1]), false);
        }
        set(context, new ComponentName(context, LauncherActivity.class), false);
        Shortcuts.publishInBackground(context.getApplicationContext());
    }

    /** As keepTrue for a list, with the one company held (or none for null). */
    static void keepTrue(Context context, DirectoryEntry entry) {
        keepTrue(context, entry == null
                ? Collections.<DirectoryEntry>emptyList() : Collections.singletonList(entry));
    }

    /** Goes back to the app's icon when the shown alias belongs to none of the held entries. */
    static void keepTrue(Context context, List<DirectoryEntry> held) {
        String shown = shownAlias(context);
        if (shown == null) return;
        for (DirectoryEntry entry : held) {
            if (shown.equals(aliasOf(entry))) return;
        }
        useAppIcon(context);
    }

    /** Makes sure one launcher entry is enabled: with no alias of this build on (an update may
     *  have dropped the one that was), the app's own entry goes back on. */
    static void keepAnIcon(Context context) {
        if (shownAlias(context) == null) {
            set(context, new ComponentName(context, LauncherActivity.class), true);
        }
    }

    private static void set(Context context, ComponentName component, boolean on) {
        context.getPackageManager().setComponentEnabledSetting(component,
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
