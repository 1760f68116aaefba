package delivery.shell;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import delivery.shell.core.Places;

/** WebView's data follows the process, so its folder is chosen here — once, before anything renders. */
public final class ShellApplication extends Application {

    /** Gives WebView its data folder suffix. */
    interface DataFolder {
        void suffix(String suffix);
    }

    /** Names this process. */
    interface ProcessName {
        String get();
    }

    /**
     * These fields can be swapped, so enter() can run without a real process or WebView.
     */
    static DataFolder dataFolder = ShellApplication::giveTheEngine;
    static ProcessName processName = ShellApplication::androidsOwn;

    /** The process's place, decided at start. */
    static int place = Places.SHARED;

    @Override
    public void onCreate() {
        super.onCreate();
        // The suffix must be set before the first use of WebView in this process.
        place = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            ? Places.SHARED
            : enter(processName.get(), getPackageName(), dataFolder);
    }

    /** Sets this process's WebView data folder suffix, if its place has one, and returns the place. */
    static int enter(String process, String packageName, DataFolder folders) {
        int decided = Places.ofProcess(process, packageName);
        String suffix = Places.dataSuffix(decided);
        // A place with no suffix leaves WebView in its default data folder.
        if (suffix != null) {
            folders.suffix(suffix);
        }
        return decided;
    }

    private static void giveTheEngine(String suffix) {
        WebView.setDataDirectorySuffix(suffix);
    }

    private static String androidsOwn() {
        return Application.getProcessName();
    }
}
