/*
 * Tracks which numbered places hold a company and keeps each place's data apart. held() checks
 * place 0 and, when several() allows it, the places that Places offers for new companies, loading
 * each through CompanyStore. freePlace, remove, wipeShared and the row list all build on that
 * result. The current place is kept in a small file that current() reads and that open() and
 * setCurrent() write. It is moved to the first held place whenever the current company is taken
 * off. Place 0 uses WebActivity, NoticeJob and the app's default WebView data, while other places
 * use CompanyPlaces subclasses found by name and WebView folders with a suffix.
 */
package delivery.shell;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps each company apart from the others on the same phone: every place has its own window, notice
 *  job, process, web data and preferences. Place 0 is the shared one the app starts with. */
final class Companies {
    private Companies() {}

                /** Whether more than one company place is available on this Android version. */
                static boolean several() {
                        // Delegates to Places with the "merchant" argument and the running SDK
                        // level, so the answer can differ between Android versions; every method
                        // here that lists places checks it first.
                        return Places.several("merchant", Build.VERSION.SDK_INT);
                }

        /** The companies held on this phone, place 0 first. */
        static List<Held> held(Context context) {
                List<Held> all = new ArrayList<>();
                List<Integer> places = new ArrayList<>();
                // Place 0 is always checked first, so when it holds a company it is first in the
                // result, and left.get(0) in remove and wipeShared prefers it.
                places.add(Places.SHARED);
                if (several()) {
                        places.addAll(Places.forNewCompanies("merchant", Build.VERSION.SDK_INT));
                }
                for (Integer place : places) {
                        CompanyStore.Loaded loaded = CompanyStore.load(context, place);
                        // Places without a held company are skipped, so the list may be empty and
                        // may have gaps; for example, companies in places 0 and 2 give places [0,
                        // 2].
                        if (loaded.held()) {
                                all.add(new Held(place, loaded));
                        }
                }
                // Callers get a read-only view and must copy it to change it; every call loads
                // each store again, so results reflect the files as they are now.
                return Collections.unmodifiableList(all);
        }

        /**
         * Maps each held company to its entry through Held.entry, in the order of held(), into a
         * new list the caller may change.
         */
        static List<DirectoryEntry> heldEntries(Context context) {
                List<DirectoryEntry> out = new ArrayList<>();
                for (Held held : held(context)) {
                        out.add(held.entry());
                }
                return out;
        }

        /** The place a new company would go in, or a negative number when every place is taken. */
        static int freePlace(Context context) {
                List<Integer> taken = new ArrayList<>();
                for (Held held : held(context)) {
                        taken.add(held.place);
                }
                // Places.firstFree decides from the held place numbers; a negative result means
                // every place is taken, and CompaniesActivity uses that to disable adding.
                return Places.firstFree(taken, "merchant", Build.VERSION.SDK_INT);
        }

        /** The activity a place opens in: place 0 uses WebActivity itself, every other place its own
         *  subclass in CompanyPlaces. */
        static ComponentName window(Context context, int place) {
                if (place == Places.SHARED) {
                        return new ComponentName(context, WebActivity.class);
                }
                // The class is named by a string built from WebActivity's package, e.g. place 3
                // gives "<package>.CompanyPlaces$Window3", so renaming CompanyPlaces or its nested
                // classes breaks this lookup without any compile error.
                return new ComponentName(context.getPackageName(),
                                WebActivity.class.getPackage().getName() + ".CompanyPlaces$Window" + place);
        }

        /** The notice job of a place: place 0 uses NoticeJob itself, every other place its own subclass
         *  in CompanyPlaces. */
        static ComponentName noticeJob(Context context, int place) {
                if (place == Places.SHARED) {
                        return new ComponentName(context, NoticeJob.class);
                }
                // Built the same way as window(), e.g. place 2 gives
                // "<package>.CompanyPlaces$Notices2"; the name has to match a nested class of
                // CompanyPlaces.
                return new ComponentName(context.getPackageName(),
                                WebActivity.class.getPackage().getName() + ".CompanyPlaces$Notices" + place);
        }

        /** The place an activity belongs to; 0 for anything that is not a WebActivity. */
        static int placeOf(Activity activity) {
                // Relies on each WebActivity subclass in CompanyPlaces returning its own number
                // from place().
                return activity instanceof WebActivity ? ((WebActivity) activity).place() : Places.SHARED;
        }

        /** Remembers the place as the current one and opens its window in a fresh task. */
        static void open(Activity from, int place) {
                // The place is saved before the window starts, so code that reads current() in the
                // new task already sees it.
                setCurrent(from, place);
                // NEW_TASK lets any activity start the window in its own task, and CLEAR_TASK
                // drops whatever that task held, so the place opens fresh.
                from.startActivity(new Intent()
                                .setComponent(window(from, place))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }

        //the current place is stored as a single ASCII digit
        private static final String CURRENT = "companies/current";
        /**
         * Returns a place only when the file holds exactly one byte from '0' to '9': "3" gives 3,
         * "12" fails the second read and gives 0, an empty or missing file gives 0, and "7" passes
         * the digit test and is then clamped to 0.
         */
        static int current(Context context) {
                File file = new File(context.getFilesDir(), CURRENT);
                try (FileInputStream in = new FileInputStream(file)) {
                        int digit = in.read();
                        boolean one = digit >= '0' && digit <= '9' && in.read() == -1;
                        int place = one ? digit - '0' : Places.SHARED;
                        //places beyond 5 fall back to place 0
                        return place < Places.SHARED || place > Places.MOST ? Places.SHARED : place;
                } catch (IOException e) {
                        return 0;
                }
        }

        static void setCurrent(Context context, int place) {
                File file = new File(context.getFilesDir(), CURRENT);
                File folder = file.getParentFile();
                // The "companies" folder is created on first write; when it cannot be made nothing
                // is written and current() keeps giving its earlier answer.
                if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                        return;
                }
                // Opening the stream truncates the file, so it holds only the new number; a place
                // of two or more digits or a negative one is written but read back as 0.
                try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(Integer.toString(place).getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                        //current() reads place 0 when the file cannot be read
                }
        }

        //preference files kept separately for each place
        static final String[] PLACE_PREFERENCES = {
                "directory-refresh", "app-lock", "notices", "updates", "notice-kinds",
                "person", "notice-health", "notice-groups", "push", "phone-log-names"
        };

        /** Takes one company off the phone: ends its notices and its process, deletes its files, web
         *  data and preferences, and moves the current place to the first one still held if it was
         *  this one. Place 0 is never removed alone. */
        static void remove(Context context, int place) {
                if (place == Places.SHARED) {
                        // Place 0 is cleared through wipeShared instead, which also clears the
                        // app-wide cookies and storage.
                        throw new IllegalArgumentException("the shared place is changed by wiping the whole app, never removed alone");
                }
                // Every later step uses the application context, whatever kind of context the
                // caller passed in.
                Context application = context.getApplicationContext();
                // Notices and the place's process are ended before any file is deleted, so nothing
                // still running for this place is using those files during the deletes.
                MerchantNotices.endAll(application, place);
                endItsProcess(application, place);
                // The same suffix names both WebView folders of the place, the private data folder
                // from getDir and the one under the cache folder.
                String suffix = Places.dataSuffix(place);
                deleteTree(new File(application.getFilesDir(), Places.entryFolder(place)));
                deleteTree(application.getDir("webview_" + suffix, Context.MODE_PRIVATE));
                deleteTree(new File(application.getCacheDir(), "webview_" + suffix));
                // Each preference name is deleted both through the platform and through
                // ProcessPreferences; the same loop appears in wipeShared and takePlace.
                for (String part : PLACE_PREFERENCES) {
                        application.deleteSharedPreferences(Places.preferences(part, place));
                        ProcessPreferences.delete(application, Places.preferences(part, place));
                }
                // held() is only read here, after the deletions, and falls back to place 0 when
                // nothing is listed; a current place that differs from the removed one is left
                // alone.
                if (current(application) == place) {
                        List<Held> left = held(application);
                        setCurrent(application, left.isEmpty() ? Places.SHARED : left.get(0).place);
                }
                // The icon and the shortcuts are refreshed from the entries that are left, as the
                // last step.
                IconSwitch.keepTrue(application, heldEntries(application));
                Shortcuts.publishInBackground(application);
        }

        /** Takes the company of place 0 off the phone and moves the current place to the first one still
         *  held if it was place 0. */
        static void wipeShared(Context context) {
                // Unlike remove, place 0's process is not ended here, and its web data is cleared
                // both through the WebView singletons and by deleting the default folders.
                Context application = context.getApplicationContext();
                MerchantNotices.endAll(application, Places.SHARED);
                try {
                        CookieManager cookies = CookieManager.getInstance();
                        // A null callback means no result is reported; flush writes the cookie
                        // removal to storage at once.
                        cookies.removeAllCookies(null);
                        cookies.flush();
                        WebStorage.getInstance().deleteAllData();
                } catch (RuntimeException e) {
                        //WebView may be unavailable
                }
                deleteTree(application.getDir("webview", Context.MODE_PRIVATE));
                deleteTree(new File(application.getCacheDir(), "WebView"));
                deleteTree(new File(application.getFilesDir(), Places.entryFolder(Places.SHARED)));
                // CompanyStore.forget takes no place, unlike the per-place load used by held().
                CompanyStore.forget(application);
                for (String part : PLACE_PREFERENCES) {
                        application.deleteSharedPreferences(Places.preferences(part, Places.SHARED));
                        ProcessPreferences.delete(application, Places.preferences(part, Places.SHARED));
                }
                if (current(application) == Places.SHARED) {
                        List<Held> left = held(application);
                        setCurrent(application, left.isEmpty() ? Places.SHARED : left.get(0).place);
                }
                IconSwitch.keepTrue(application, heldEntries(application));
                Shortcuts.publishInBackground(application);
        }

        /** Readies a place for the given code; nothing is cleared when the place already keeps that code. */
        static void takePlace(Context context, int place, String code) {
                // When the place already keeps this exact code, nothing is cleared; a null kept
                // code or a different one leads to a full clear through the other takePlace.
                String kept = CompanyStore.keptCode(context, place);
                if (kept != null && kept.equals(code)) {
                        return;
                }
                takePlace(context, place);
        }

        /** Clears what a place kept for an earlier company: its notices, its preferences, its phone log
         *  and its web data. */
        static void takePlace(Context context, int place) {
                // Unlike remove, this leaves the entry folder and the current place alone and only
                // ends the notices and clears preferences, the phone log and web data.
                Context application = context.getApplicationContext();
                MerchantNotices.endAll(application, place);
                for (String part : PLACE_PREFERENCES) {
                        application.deleteSharedPreferences(Places.preferences(part, place));
                        ProcessPreferences.delete(application, Places.preferences(part, place));
                }
                PhoneLog.forgetAll(application, place);
                // Place 0 returns before endItsProcess, so its process is never ended here and
                // only the app-wide cookies and storage are cleared.
                if (place == Places.SHARED) {
                        //place 0 uses the app's default WebView data
                        try {
                                CookieManager cookies = CookieManager.getInstance();
                                cookies.removeAllCookies(null);
                                cookies.flush();
                                WebStorage.getInstance().deleteAllData();
                        } catch (RuntimeException e) {
                                //WebView may be unavailable
                        }
                        if ("courier".equals("merchant")) {
                                FixStore.forget(application);
                                OnDutyPrefs.forgetTheSession(application);
                        }
                        return;
                        }
                // For other places the process is ended before its suffixed WebView folders are
                // deleted, as in remove.
                endItsProcess(application, place);
                String suffix = Places.dataSuffix(place);
                deleteTree(application.getDir("webview_" + suffix, Context.MODE_PRIVATE));
                deleteTree(new File(application.getCacheDir(), "webview_" + suffix));
        }
        /** Whether the company stored in any place is marked unbelieved. */
        static boolean anyUnbelieved(Context context) {
                // Checks the same places as held(), but loads every one of them whether it holds a
                // company or not, and stops at the first marked unbelieved.
                List<Integer> places = new ArrayList<>();
                places.add(Places.SHARED);
                if (several()) {
                        places.addAll(Places.forNewCompanies("merchant", Build.VERSION.SDK_INT));
                }
                for (Integer place : places) {
                        if (CompanyStore.load(context, place).unbelieved) {
                                return true;
                        }
                }
                return false;
        }

        /** Ends the process that runs the given place, if it is running. */
        private static void endItsProcess(Context context, int place) {
                // A missing ActivityManager or a null process list ends nothing.
                ActivityManager am = context.getSystemService(ActivityManager.class);
                List<ActivityManager.RunningAppProcessInfo> running =
                                am == null ? null : am.getRunningAppProcesses();
                if (running == null) {
                        return;
                }
                // The process name must match exactly: the package name followed by
                // Places.process(place).
                String name = context.getPackageName() + Places.process(place);
                for (ActivityManager.RunningAppProcessInfo info : running) {
                        if (name.equals(info.processName)) {
                                // Goes through the ender field, so a replaced Ender decides how
                                // the pid is ended.
                                ender.end(info.pid);
                        }
                }
        }

        /**
         * Ends the process with the given pid; endItsProcess calls it once for each running
         * process whose name matches.
         */
        interface Ender {
                void end(int pid);
        }

        /**
         * The field is static and not final, so assigning another Ender changes how every later
         * endItsProcess call ends a process.
         */
        static Ender ender = pid -> android.os.Process.killProcess(pid);

        /**
         * Deletes depth-first, children before their folder, because a folder that still has
         * entries cannot be deleted; a node that does not exist is passed over.
         */
        private static void deleteTree(File node) {
                // listFiles can return null on an I/O error, and then only the node itself is
                // tried.
                File[] children = node.isDirectory() ? node.listFiles() : null;
                if (children != null) {
                        for (File child : children) {
                                deleteTree(child);
                        }
                }
                //what cannot be deleted now is deleted when the VM exits
                if (node.exists() && !node.delete()) {
                        node.deleteOnExit();
                }
        }

        /**
         * Pairs a place number with the store that was loaded for it; held() only creates one for
         * a place whose store is held.
         */
        static final class Held {
                final int place;
                final CompanyStore.Loaded loaded;

                Held(int place, CompanyStore.Loaded loaded) {
                        this.place = place;
                        this.loaded = loaded;
                }

                /** The directory entry of the company, or the refused one when there is none. */
                DirectoryEntry entry() {
                        // Prefers the loaded entry and falls back to the refused one, so rows
                        // still show a name and host for a refused company.
                        return loaded.entry != null ? loaded.entry : loaded.refused;
                }
        }
}
