package delivery.shell;

import android.media.Image;

/**
 * Finds barcodes in camera frames for the {@link ScanPanel}. One frame is read at a time, and every read ends in
 * {@code done}, after its codes or its failure have been reported.
 */
interface CodeReader {

    /** A code read from a frame, with its format named as {@code ScanHandOver.formatsOf} lists them. */
    interface Found {
        void found(String value, String format);
    }

    /**
     * Reads one frame, turned {@code turn} degrees clockwise from upright. Each code found goes to {@code found};
     * a read that could not be made runs {@code failed}; {@code done} always runs last, once, and the frame may be
     * closed then.
     */
    void read(Image image, int turn, Found found, Runnable failed, Runnable done);

    /** Gives the reader's resources back; no read is made after it. */
    void close();
}
