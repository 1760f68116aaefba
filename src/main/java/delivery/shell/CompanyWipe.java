package delivery.shell;

import android.app.ActivityManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import delivery.shell.core.Places;

import java.io.File;

/** Undoes the shell's filesystem footprint, for when a loaded company is taken away. */
final class CompanyWipe {
    private CompanyWipe() {
    }

    /**
     * Removes a company's traces. A company under another slot, or the slot 0 company while
     * several are kept, is removed through {@link Companies}; otherwise the app's web data and
     * kept company are removed and the system is asked to clear the app's data. Returns whether
     * that clearing was started.
     */
    static boolean wipe(Context context, int slot) {
        Context appContext = context.getApplicationContext();
        // Other slots are removed through Companies, and the system is never asked to clear data
        // for them.
        if (slot != Places.SHARED) {
            Companies.remove(appContext, slot);
            return false;
        }
        // While several companies are kept, app-wide data is not cleared, since the other slots
        // still use it.
        if (Companies.several()) {
            Companies.wipeShared(appContext);
            return false;
        }
        // Slot 0's background work, notices and icon are ended before their files are removed.
        PushWake.removeBeforeTheWipe(appContext, Places.SHARED);
        OnDuty.endAll(appContext);
        MerchantNotices.endAll(appContext, Places.SHARED);
        IconSwitch.useAppIcon(appContext);
        try {
            CookieManager cookies = CookieManager.getInstance();
            cookies.removeAllCookies(null);
            cookies.flush();
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException noWebView) {
            // No usable WebView on the device — page data outlives the company, which is better
            // than refusing to wipe anything else.
        }
        // getDir creates the folder if it is missing; deleteTree then removes it again.
        deleteTree(appContext.getDir("webview", Context.MODE_PRIVATE));
        deleteTree(new File(appContext.getCacheDir(), "WebView"));
        deleteTree(new File(appContext.getFilesDir(), Places.entryFolder(Places.SHARED)));
        // Runs after the tree delete, so its deletes find nothing and do nothing.
        CompanyStore.forget(appContext);
        ActivityManager activityManager = appContext.getSystemService(ActivityManager.class);
        // True only when the system accepted the clearing. A missing service counts as not
        // started.
        return activityManager != null && activityManager.clearApplicationUserData();
    }

    /**
     * Depth first, so a folder is already empty when it is deleted.
     */
    private static void deleteTree(File node) {
        File[] children = node.isDirectory() ? node.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (node.exists() && !node.delete()) {
            node.deleteOnExit();
        }
    }
}
