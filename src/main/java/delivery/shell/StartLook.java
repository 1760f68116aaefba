package delivery.shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import delivery.shell.core.Contrast;
import delivery.shell.core.DirectoryEntry;

/**
 * Everything the start screen needs to know about how to look: colours,
 * name, line and logo, either the publisher's or one company's.
 */
final class StartLook {

    final int background;
    final int accent;
    final int text;
    final CharSequence name;
    /** The line under the name; hidden when empty. */
    final CharSequence line;
    /** The logo shown in the middle; {@code null} hides it. */
    final Drawable logo;
    /** Whether the logo is the animated draw-in. */
    final boolean drawIn;
    /** Whether the next splash should use the light start theme. */
    final boolean light;

    private StartLook(int background, int accent, CharSequence name,
            CharSequence line, Drawable logo, boolean drawIn, boolean light,
            Context context) {
        this.background = background;
        this.accent = accent;
        // The text colour is derived from the background, so the two always change together.
        text = readableOn(context, background);
        this.name = name;
        this.line = line;
        this.logo = logo;
        this.drawIn = drawIn;
        this.light = light;
    }

    /** Cream where it reads at least as well as white on the background, else white. */
    private static int readableOn(Context context, int background) {
        int cream = context.getColor(R.color.shell_text);
        // A tie goes to cream, since the comparison is >=.
        return Contrast.ratio(cream, background) >= Contrast.ratio(Color.WHITE, background)
            ? cream : Color.WHITE;
    }

    /** Whether the first locale of the configuration is English. */
    static boolean english(Context context) {
        // Only the first locale counts; any language other than English takes the Arabic name in
        // company().
        return "en".equals(context.getResources().getConfiguration()
            .getLocales().get(0).getLanguage());
    }

    static StartLook publisher(Context context, boolean drawIn) {
        // Under reduced motion the static logo replaces the draw-in.
        boolean animate = drawIn && !Motion.reduced(context);
        // drawIn is stored as animate, so it is false whenever the static logo is used.
        Drawable logo = context.getDrawable(animate
            ? R.drawable.start_publisher_logo_draw_in
            : R.drawable.start_publisher_logo);
        return new StartLook(
            context.getColor(R.color.start_publisher_background),
            context.getColor(R.color.start_publisher_accent),
            context.getString(R.string.start_publisher_name),
            context.getString(R.string.start_publisher_line),
            logo, animate, false, context);
    }

    /**
     * The company's own logo on the window colour when its image decodes;
     * otherwise the publisher's look under the company's name.
     */
    static StartLook company(Context context, DirectoryEntry entry, byte[] image) {
        String name = english(context) ? entry.nameEn : entry.nameAr;
        // format 2 is a decodable image
        Bitmap picture = entry.format == 2 && image != null
            ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
        if (picture != null) {
            // Only this branch asks for the light splash; the line is empty, so it is hidden.
            return new StartLook(
                context.getColor(R.color.shell_window), entry.accent,
                name, "", new BitmapDrawable(context.getResources(), picture),
                false, true, context);
        }
        // drawIn is false here, so the fallback always uses the static publisher logo.
        StartLook fallback = publisher(context, false);
        return new StartLook(fallback.background, fallback.accent,
            name, "", fallback.logo, false, false, context);
    }
}
