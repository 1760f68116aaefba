package delivery.shell;

import android.content.Context;

/**
 * Live location tracking while the app is not in front; a no-op in this build.
 */
final class TrackingService {

    private TrackingService() {}

    /**
     * All three methods report that tracking is not running and cannot start, so callers take the
     * path for no tracking.
     */
    static boolean isRunning() {
        return false;
    }

    static boolean start(Context context) {
        return false;
    }

    static void stop(Context context) {
    }
}
