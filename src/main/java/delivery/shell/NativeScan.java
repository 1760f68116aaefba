package delivery.shell;

import delivery.shell.core.ScanHandOver;

/**
 * One scan the page asked for through the bridge's {@code scanNow}. Reads from the panel pass through its
 * {@link ScanHandOver}; each accepted code is the answer to the page's request: once, or one after another when
 * scans in a row are on. The scan ends with the first accepted code (when not in a row), or when it is cancelled,
 * cannot go on, or its page is gone, and its end is reported exactly once.
 */
final class NativeScan {

    /** Hears that a scan has ended. */
    interface Ended {
        void ended(NativeScan scan);
    }

    private final Bridge.Request request;
    private final ScanHandOver mode;
    private final Ended ended;

    private boolean over;
    private int handed;
    private String lastHanded;

    NativeScan(Bridge.Request request, ScanHandOver mode, Ended ended) {
        this.request = request;
        this.mode = mode;
        this.ended = ended;
    }

    /**
     * A code the panel read: handed to the page when the hand-over accepts it, as
     * {@code {"answer":"scanned","value":...,"format":...}}. Not in a row, the first accepted code ends the scan.
     */
    void read(String value, String format, long nowMs) {
        if (over) return;
        String code = mode.offer(format, value, nowMs);
        if (code == null) return;
        handed++;
        lastHanded = code;
        request.answer("scanned", "value", code, "format", format);
        if (mode.isDone()) end();
    }

    /** Whether the scan has ended; an ended scan takes no more reads and answers nothing more. */
    boolean isOver() {
        return over;
    }

    /** How many codes have been handed to the page so far. */
    int handedCount() {
        return handed;
    }

    /** The last code handed to the page, or null before the first. */
    String lastHanded() {
        return lastHanded;
    }

    /** Whether codes are handed one after another until the person closes the panel. */
    boolean inARow() {
        return mode.isInARow();
    }

    /** The person or the screen ended the scan: the page hears "cancelled" for the reason "closed". */
    void cancel() {
        if (over) return;
        request.answer("cancelled", "reason", "closed");
        end();
    }

    /** The scan cannot run ("no camera", "refused", "failed"): the page hears "not available" and why. */
    void notAvailable(String reason) {
        if (over) return;
        request.answer("not available", "reason", reason);
        end();
    }

    /** The page that asked is gone. Its answer is still sent, and the bridge drops it for a page that left. */
    void abandon() {
        if (over) return;
        request.answer("cancelled", "reason", "page left");
        end();
    }

    private void end() {
        over = true;
        ended.ended(this);
    }
}
