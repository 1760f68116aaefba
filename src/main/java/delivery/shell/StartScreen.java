package delivery.shell;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The start screen shown while the page loads: name, logo, a progress
 * route, a status line that names a slow wait and, later, offers a retry.
 */
final class StartScreen {

    /** After this long the status line says the wait is slow. */
    static final long SLOW_MS = 5_000;
    /** After this long the retry button appears. */
    static final long RETRY_MS = 15_000;
    /** How long the route takes to fill during a draw-in. */
    static final long DRAW_IN_MS = 1_000;
    /** The screen stays at least this long after it was shown or the page started. */
    static final long MINIMUM_MS = 600;

    private final Activity activity;
    private final View root;
    private final RouteView route;
    private final TextView status;
    private final TextView hint;
    private final View retry;
    private final boolean reduced;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ObjectAnimator pulse;
    /**
     * Starts true, so pageStarted, progress and finished do nothing until show has run.
     */
    private boolean gone = true;
    /**
     * Set once and never cleared, so only the first page start seen by this instance restarts the
     * clocks.
     */
    private boolean pageStarted;
    private boolean leaving;
    private long shownAt;

    private final Runnable slow = new Runnable() {
        @Override public void run() {
            status.setText(R.string.start_slow);
            hint.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable offerRetry = new Runnable() {
        @Override public void run() {
            retry.setVisibility(View.VISIBLE);
        }
    };

    StartScreen(Activity activity, View root, Runnable retryCold) {
        this.activity = activity;
        this.root = root;
        route = root.findViewById(R.id.start_route);
        status = root.findViewById(R.id.start_status);
        hint = root.findViewById(R.id.start_hint);
        retry = root.findViewById(R.id.start_retry);
        reduced = Motion.reduced(activity);
        retry.setOnClickListener(view -> {
            // Back to a fresh wait, then let the caller retry.
            loading();
            if (retryCold != null) retryCold.run();
        });
    }

    void show(StartLook look) {
        root.setBackground(new ColorDrawable(look.background));

        TextView name = root.findViewById(R.id.start_name);
        TextView line = root.findViewById(R.id.start_line);
        name.setText(look.name);
        name.setTextColor(look.text);
        name.setVisibility(look.name.length() > 0 ? View.VISIBLE : View.GONE);
        line.setText(look.line);
        line.setTextColor(look.text);
        line.setVisibility(look.line.length() > 0 ? View.VISIBLE : View.GONE);
        status.setTextColor(look.text);
        status.setVisibility(View.VISIBLE);
        hint.setTextColor(look.text);
        // The route track is the text colour at alpha 0x66, about 40%.
        route.paintWith(look.accent, withAlpha(look.text, 0x66), look.text);

        ImageView mark = root.findViewById(R.id.start_logo);
        mark.setImageDrawable(look.logo);
        mark.setVisibility(look.logo != null ? View.VISIBLE : View.GONE);
        // Under reduced motion the logo appears at full size and opacity at once.
        if (look.logo != null && !reduced) {
            // A draw-in logo that is not Animatable is shown still, and a non-draw-in logo gets
            // the scale-and-fade entrance.
            if (look.drawIn && look.logo instanceof Animatable) {
                ((Animatable) look.logo).start();
            } else if (!look.drawIn) {
                mark.setScaleX(0.85f);
                mark.setScaleY(0.85f);
                mark.setAlpha(0f);
                mark.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(300).start();
            }
        }

        root.setAlpha(1f);
        root.setVisibility(View.VISIBLE);

        // This resets the state so the screen can be shown again after it was hidden or while it
        // is leaving; a leave, fade or hide still queued from before is dropped.
        main.removeCallbacksAndMessages(null);
        root.animate().cancel();
        gone = false;
        leaving = false;
        shownAt = SystemClock.uptimeMillis();
        loading();
        nextSplash(look);
    }

    private void loading() {
        // The old callbacks are removed first, so repeated calls never stack timers, and both
        // delays count from this call.
        main.removeCallbacks(slow);
        main.removeCallbacks(offerRetry);
        status.setText(R.string.start_loading);
        hint.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        main.postDelayed(slow, SLOW_MS);
        main.postDelayed(offerRetry, RETRY_MS);
        // The pulse is started once and keeps running across calls until stopClocks clears it.
        if (!reduced && pulse == null) {
            // A slow breathing of the status line, so a stalled page does
            // not look like a frozen screen.
            pulse = ObjectAnimator.ofFloat(status, View.ALPHA, 1f, 0.45f);
            pulse.setDuration(900);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.start();
        }
    }

    boolean showing() {
        return !gone;
    }

    /** The first page start restarts the minimum and the wait clocks. */
    void pageStarted() {
        // Ignored before show, while leaving, and after the first page start.
        if (gone || leaving || pageStarted) return;
        pageStarted = true;
        shownAt = SystemClock.uptimeMillis();
        loading();
    }

    void progress(int percent) {
        if (!gone) route.setProgress(percent);
    }

    /** The page has finished; leave, but never before the display minimum. */
    void finished() {
        if (gone || leaving) return;
        leaving = true;
        // For example, finishing 200 ms after shownAt waits 400 ms more, and finishing at 600 ms
        // or later leaves at once.
        long stayed = SystemClock.uptimeMillis() - shownAt;
        main.postDelayed(this::leave, Math.max(0, MINIMUM_MS - stayed));
    }

    private void leave() {
        stopClocks();
        // The route is filled before arrive, so it always ends full.
        route.setProgress(route.getMax());
        route.arrive();
        if (reduced) {
            hide();
            return;
        }
        root.animate().alpha(0f).setStartDelay(200).setDuration(250).start();
        // 450 ms is the 200 ms start delay plus the 250 ms fade, so the hide comes once the fade
        // is done.
        main.postDelayed(this::hide, 200 + 250);
    }

    /** Hide at once, without the fade. */
    void hideNow() {
        stopClocks();
        hide();
    }

    /**
     * Show the look, fill the route over DRAW_IN_MS without a status line,
     * then fade out and hide.
     */
    void drawIn(StartLook look) {
        show(look);
        // show started the slow and retry clocks through loading, so they are stopped again here.
        stopClocks();
        status.setVisibility(View.GONE);
        // With leaving set, finished and pageStarted are ignored for the rest of the draw-in.
        leaving = true;
        route.fillOver(DRAW_IN_MS);
        main.postDelayed(() -> {
            root.animate().alpha(0f).setDuration(200).start();
            main.postDelayed(this::hide, 200);
        }, DRAW_IN_MS);
    }

    private void stopClocks() {
        main.removeCallbacks(slow);
        main.removeCallbacks(offerRetry);
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        status.setAlpha(1f);
    }

    private void hide() {
        gone = true;
        stopClocks();
        // This cancels any fade still running; show resets alpha to 1 the next time.
        root.animate().cancel();
        root.setVisibility(View.GONE);
    }

    /** On Android 13 and up, pick the theme of the next system splash to match this look. */
    private void nextSplash(StartLook look) {
        // setSplashScreenTheme needs API 33, and only WebActivity has its theme switched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity instanceof WebActivity) {
            activity.getSplashScreen().setSplashScreenTheme(
                look.light ? R.style.ShellTheme_LightStart : R.style.ShellTheme);
        }
    }

    private static int withAlpha(int color, int alpha) {
        // For example, 0xFF112233 with alpha 0x66 gives 0x66112233; alpha is expected in 0..255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
