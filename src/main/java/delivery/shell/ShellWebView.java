package delivery.shell;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The page's WebView, with the one edge it lacks: a pull past the top. The reaction is the activity's — this only
 * reports it.
 */
public final class ShellWebView extends WebView {

    /** The page's top reached by an over-scroll. */
    interface TopReached {
        void topReached();
    }

    private TopReached top;

    public ShellWebView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the reports.
     */
    void onTopReached(TopReached listener) {
        top = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY is set at the bottom as well — only the top counts.
        if (clampedY && scrollY == 0 && top != null) {
            top.topReached();
        }
    }
}
