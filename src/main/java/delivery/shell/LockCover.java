/*
 * Covers the web view with a lock panel and removes it once Unlocker's check passes or the phone's
 * own lock screen returns RESULT_OK. The hosting activity calls started and stopped from its
 * lifecycle and passes activity results to answered. AppLock decides when the cover is needed and
 * is told when the lock is passed or the screen goes away. At most one Unlocker request is open at
 * a time, held in listening.
 */
package delivery.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

/**
 * The cover over the web view while the app lock is armed.
 *
 * One view is shown and another hidden in the same window; unlocking is two visibility
 * changes.
 */
final class LockCover {

    /** Arbitrary; only has to be unique among the requests this activity makes. */
    static final int REQUEST_PHONE_LOCK = 9;

    private final Activity window;
    private final View panel;
    private final View pages;
    private final TextView message;

    /**
     * Cancel handle of the open Unlocker request, or null when none is open.
     */
    private CancellationSignal listening;

    LockCover(Activity activity) {
        window = activity;
        panel = activity.findViewById(R.id.web_lock_panel);
        pages = activity.findViewById(R.id.web_pull);
        message = activity.findViewById(R.id.web_lock_message);

        activity.findViewById(R.id.web_lock_unlock).setOnClickListener(v -> listen());
        activity.findViewById(R.id.web_lock_phone).setOnClickListener(v -> askThePhonesLock());
    }

    boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    void started() {
        // A cover still up when the activity comes back is raised again with a fresh request,
        // because stopped cancelled the previous one.
        if (isShowing() || AppLock.mustCover(window)) cover();
    }

    void stopped() {
        stopListening();
        // AppLock is told only while unlocked; leaving with the cover up reports nothing.
        if (!isShowing()) AppLock.wentAway(window);
    }

    private void cover() {
        panel.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the web view's layout in place under the panel.
        pages.setVisibility(View.INVISIBLE);
        listen();
    }

    private void listen() {
        // Cancels any earlier request first, so a repeated tap never leaves two open.
        stopListening();
        message.setVisibility(View.GONE);
        listening = Unlocker.ask(window, new Unlocker.Result() {
            @Override public void passed() {
                open();
            }

            @Override public void failed(CharSequence why) {
                // The request is over, so there is nothing left to cancel.
                listening = null;
                message.setText(why);
                message.setVisibility(
                        why == null || why.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void askThePhonesLock() {
        Intent ask = Unlocker.phoneLock(window);
        if (ask == null) return;
        // The in-app request is cancelled while the phone's screen is up; if that screen cannot
        // start, listening begins again.
        stopListening();
        try {
            window.startActivityForResult(ask, REQUEST_PHONE_LOCK);
        } catch (ActivityNotFoundException | SecurityException e) {
            listen();
        }
    }

    /** True if this was one of the requests above. */
    boolean answered(int request, int result) {
        if (request != REQUEST_PHONE_LOCK) return false;
        // Any other result keeps the cover up without starting a new request.
        if (result == Activity.RESULT_OK) open();
        return true;
    }

    private void open() {
        stopListening();
        AppLock.passed(window);
        panel.setVisibility(View.GONE);
        pages.setVisibility(View.VISIBLE);
    }

    private void stopListening() {
        if (listening != null) {
            listening.cancel();
            listening = null;
        }
    }
}
