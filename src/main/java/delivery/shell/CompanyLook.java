/*
 * Gives the views tagged "accent" the company's accent colour. apply checks the entry and the
 * contrast, then builds the colour lists once. paint walks the whole view tree from the content
 * root, tinting progress bars and tagging other views with a background tint and text colour. When
 * any check fails, nothing is changed and every view keeps its layout colours.
 */
package delivery.shell;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import delivery.shell.core.Contrast;
import delivery.shell.core.DirectoryEntry;

/** Paints the company's accent colour onto the views of a screen that carry the accent tag, when the
 *  entry has format 2 and its colours are readable together. */
final class CompanyLook {
        /** The tag of the views that take on the accent colour. */
        private static final String TAG = "accent";

        private CompanyLook() {}

        static void apply(Activity activity, DirectoryEntry entry) {
                // Only entries of format 2 carry accent colours here; a null activity or entry
                // also changes nothing.
                if (activity == null || entry == null || entry.format != 2) {
                        return;
                }
                // When onAccent is not readable on accent, no view is tinted at all.
                if (!Contrast.readable(entry.onAccent, entry.accent)) {
                        return;
                }
                int off = activity.getColor(R.color.shell_disabled);
                // The first matching state wins: disabled views get shell_disabled, and the empty
                // state set matches every other state, giving the accent.
                ColorStateList backgrounds = new ColorStateList(
                                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                                new int[] {off, entry.accent});
                ColorStateList progresses = ColorStateList.valueOf(entry.accent);
                // Starts at the activity's content root, so only its own layout is walked, not the
                // window decor.
                paint(activity.findViewById(android.R.id.content), backgrounds, progresses, entry.onAccent);
        }

        private static void paint(View view, ColorStateList bg, ColorStateList progress, int onAccent) {
                if (view == null) {
                        return;
                }
                // The tag is compared with equals, so a view whose tag is not the string "accent"
                // is left alone.
                if (TAG.equals(view.getTag())) {
                        if (view instanceof ProgressBar) {
                                ProgressBar bar = (ProgressBar) view;
                                bar.setProgressTintList(progress);
                                bar.setIndeterminateTintList(progress);
                        } else {
                                view.setBackgroundTintList(bg);
                                //text takes the colour meant to be read on the accent
                                if (view instanceof TextView) {
                                        ((TextView) view).setTextColor(onAccent);
                                }
                        }
                }
                // Children are visited even under a tagged group, so nested tagged views are
                // painted too.
                if (view instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) view;
                        for (int i = 0; i < group.getChildCount(); i++) {
                                paint(group.getChildAt(i), bg, progress, onAccent);
                        }
                }
        }
}
