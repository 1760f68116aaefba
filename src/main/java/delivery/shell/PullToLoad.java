package delivery.shell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import delivery.shell.core.PullGesture;

/**
 * The view that holds the company's page: a pull down past the page's top shows a mark that grows with the pull,
 * and a pull long enough, let go, reloads the page. The touches go on to the page unchanged.
 */
public final class PullToLoad extends FrameLayout {

    /** A pull this long, in dp, counts. */
    static final int THRESHOLD_DP = 80;

    private PullGesture gesture;
    private View mark;
    private Runnable reload;

    public PullToLoad(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Reads pulls over {@code page}: the page reports reaching its top, the touches here say how far the finger
     * went. {@code mark} shows the pull; {@code reload} runs when one counts.
     */
    void watch(ShellWebView page, View mark, Runnable reload) {
        // Moving back up by more than a touch slop un-does a pull.
        gesture = new PullGesture(THRESHOLD_DP * getResources().getDisplayMetrics().density,
                ViewConfiguration.get(getContext()).getScaledTouchSlop());
        this.mark = mark;
        this.reload = reload;
        page.onTopReached(gesture::topReached);
        show(0f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gesture == null) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        // The finger's place is taken before the page scrolls, so a top reached during this move arms the pull here.
        if (action == MotionEvent.ACTION_DOWN) gesture.down(event.getY());
        else if (action == MotionEvent.ACTION_MOVE) gesture.move(event.getY());
        // A second finger is a pinch, not a pull.
        else if (action == MotionEvent.ACTION_POINTER_DOWN) gesture.cancel();
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) {
            show(0f);
            if (gesture.up()) reload.run();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            gesture.cancel();
            show(0f);
        } else {
            show(gesture.progress());
        }
        return handled;
    }

    /** The mark at {@code progress} of a counting pull: hidden at 0, full size and opaque at 1. */
    private void show(float progress) {
        mark.setVisibility(progress > 0f ? View.VISIBLE : View.GONE);
        mark.setScaleX(progress);
        mark.setScaleY(progress);
        mark.setAlpha(progress);
    }
}
