package delivery.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import delivery.shell.core.DirectoryEntry;

/** What a notice shows as its picture, put into the square box Android gives it.
 *
 *  The whole picture is fitted rather than cut to fill: it is centred, as large
 *  as it gets, and whatever is left over stays transparent. The picture is
 *  decoded from the kept logo's bytes; when there is none, the launcher icon of
 *  the company's look is drawn instead. */
final class NoticePicture {
    /** A test seam only. Whatever is put here runs before the picture is read, so
     *  a test can make the reading fail. */
    static Runnable failForTests;

    private NoticePicture() {}

    /** The size Android asks of a notice's large icon, in pixels. */
    static int noticeSize(Context context) {
        return context.getResources().getDimensionPixelSize(
                android.R.dimen.notification_large_icon_width);
    }

    /**
     * Any runtime failure, or running out of memory while reading, gives null. So do a missing
     * entry and a box of no size. The test hook runs inside the try, so a throw from it ends in
     * the same null.
     */
    static Bitmap of(Context context, int place, DirectoryEntry entry, int px) {
        try {
            if (failForTests != null) failForTests.run();
            if (entry == null || px <= 0) return null;
            Bitmap kept = fromLogo(CompanyStore.keptLogo(context, place, entry), px);
            // The kept logo wins. The launcher icon is tried only where no logo could be read.
            return kept != null ? kept : fromLauncherIcon(context, entry, px);
        } catch (RuntimeException | OutOfMemoryError e) {
            /* No picture, and a notice that shows its words alone. */
            return null;
        }
    }

    /** The kept bytes, read no bigger than the place it has to fit, the whole of
     *  the picture kept within that place. */
    static Bitmap fromLogo(byte[] kept, int px) {
        if (kept == null) return null;
        BitmapFactory.Options read = new BitmapFactory.Options();
        // This first read takes only the size, with no pixels. A width or height of zero or less
        // means the bytes are no picture.
        read.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(kept, 0, kept.length, read);
        if (read.outWidth <= 0 || read.outHeight <= 0) return null;

        BitmapFactory.Options scaled = new BitmapFactory.Options();
        int sample = 1;
        while (Math.max(read.outWidth, read.outHeight) / (sample * 2) >= px) sample *= 2;
        scaled.inSampleSize = sample;
        Bitmap pixels = BitmapFactory.decodeByteArray(kept, 0, kept.length, scaled);
        if (pixels == null) return null;
        return fitted(pixels, px);
    }

    /** The launcher icon of the company's appearance, when it has one here, found
     *  even where its alias is disabled. */
    private static Bitmap fromLauncherIcon(Context context, DirectoryEntry entry, int px) {
        String alias = IconSwitch.KNOWN.aliasOf(entry.icon);
        if (alias == null) return null;
        try {
            PackageManager packages = context.getPackageManager();
            // Disabled components are matched too, so a disabled alias still gives its icon.
            Drawable icon = packages.getActivityInfo(
                    new ComponentName(context, alias),
                    PackageManager.MATCH_DISABLED_COMPONENTS).loadIcon(packages);
            if (icon == null) return null;
            return drawn(icon, px);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Bitmap drawn(Drawable drawable, int px) {
        Bitmap into = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        // The icon is stretched over the whole square, not fitted the way a logo is.
        drawable.setBounds(0, 0, px, px);
        drawable.draw(new Canvas(into));
        return into;
    }

    /** Where a picture of that shape lands in the square box: centred, as large as
     *  it gets without being cut. */
    static RectF placed(int width, int height, int px) {
        // Example: 200 by 100 into 96 gives factor min(0.48, 0.96) = 0.48, a 96 by 48 picture from
        // top 24 to bottom 72. Both sizes must be positive; fromLogo checks this before decoding.
        float factor = Math.min((float) px / width, (float) px / height);
        float drawnWidth = width * factor;
        float drawnHeight = height * factor;
        return new RectF((px - drawnWidth) / 2, (px - drawnHeight) / 2,
                (px + drawnWidth) / 2, (px + drawnHeight) / 2);
    }

    static Bitmap fitted(Bitmap picture, int px) {
        // ARGB_8888 keeps an alpha channel, so the margins around the fitted picture stay
        // transparent.
        Bitmap into = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        RectF where = placed(picture.getWidth(), picture.getHeight(), px);
        Paint draw = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        new Canvas(into).drawBitmap(picture,
                new Rect(0, 0, picture.getWidth(), picture.getHeight()), where, draw);
        return into;
    }
}
