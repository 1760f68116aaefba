package delivery.shell;

import android.content.Context;

/**
 * The fixes kept for the courier's road; this merchant build keeps none.
 */
final class FixStore {

    private FixStore() {}

    /**
     * Forgets the kept fixes. With none kept in this build there is nothing to clear.
     */
    static void forget(Context context) {
    }
}
