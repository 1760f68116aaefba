package delivery.shell;

import android.app.Activity;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Prints a WebView's page through Android's own print manager.
 */
final class Printing {

    /**
     * Lets the printing step be swapped for another implementation.
     */
    interface Printer {

        /**
         * @param document the page to print
         * @param job      the print job's name
         * @return false when this phone has no print service
         */
        boolean print(Activity activity, WebView document, String job);
    }

    /** The printer in use; replaceable. */
    static Printer printer = Printing::withAndroidsOwn;

    private Printing() {
    }

    private static boolean withAndroidsOwn(Activity activity, WebView document, String job) {
        PrintManager manager = activity.getSystemService(PrintManager.class);
        // A null manager is reported as no print service, so the caller can tell the person.
        if (manager == null) {
            return false;
        }
        manager.print(job, document.createPrintDocumentAdapter(job),
                new PrintAttributes.Builder().build());
        return true;
    }
}
