package delivery.shell;

import android.media.Image;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

/**
 * Reads camera frames with Google's ML Kit barcode scanning. ML Kit may also suggest zooming in on a code too small
 * to read; the suggestion goes to the panel's zoom, up to what the camera gives.
 */
final class MlKitReader implements CodeReader {

    private final BarcodeScanner scanner;

    /**
     * @param maxZoom the camera's largest digital zoom, 1 for none
     * @param zoom    takes ML Kit's zoom suggestions, on the main thread
     */
    MlKitReader(float maxZoom, ZoomSuggestionOptions.ZoomCallback zoom) {
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(zoom)
                        .setMaxSupportedZoomRatio(maxZoom)
                        .build())
                .build());
    }

    @Override
    public void read(Image image, int turn, Found found, Runnable failed, Runnable done) {
        try {
            // ML Kit's tasks report on the main thread, where the panel reads its frames.
            scanner.process(InputImage.fromMediaImage(image, turn)).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    for (Barcode code : task.getResult()) {
                        // A code with no text (raw bytes only) cannot be handed to the page.
                        if (code.getRawValue() != null) found.found(code.getRawValue(), nameOf(code.getFormat()));
                    }
                } else {
                    failed.run();
                }
                done.run();
            });
        } catch (RuntimeException unreadable) {
            // A frame ML Kit cannot take, or a scanner already closed.
            failed.run();
            done.run();
        }
    }

    @Override
    public void close() {
        scanner.close();
    }

    /** ML Kit's format as the page's format list names it: "code_128", "ean_13", "qr_code" and so on. */
    private static String nameOf(int format) {
        switch (format) {
            case Barcode.FORMAT_CODE_128: return "code_128";
            case Barcode.FORMAT_CODE_39: return "code_39";
            case Barcode.FORMAT_CODE_93: return "code_93";
            case Barcode.FORMAT_CODABAR: return "codabar";
            case Barcode.FORMAT_ITF: return "itf";
            case Barcode.FORMAT_EAN_13: return "ean_13";
            case Barcode.FORMAT_EAN_8: return "ean_8";
            case Barcode.FORMAT_UPC_A: return "upc_a";
            case Barcode.FORMAT_UPC_E: return "upc_e";
            case Barcode.FORMAT_QR_CODE: return "qr_code";
            case Barcode.FORMAT_DATA_MATRIX: return "data_matrix";
            case Barcode.FORMAT_PDF417: return "pdf417";
            case Barcode.FORMAT_AZTEC: return "aztec";
            // No accepted list names it, so the hand-over refuses it.
            default: return "unknown";
        }
    }
}
