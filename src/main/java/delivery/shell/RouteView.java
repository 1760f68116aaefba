package delivery.shell;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;

/**
 * The start screen's progress bar: a dotted route from a start dot to a pin, with a rider (bag or truck) moving along
 * it as progress is made.
 */
public final class RouteView extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private int accent;
    private int line;
    private int riderColour;
    private Drawable pin;
    private Drawable rider;
    private boolean hops;
    /** The drawn position, eased towards the progress the screen set instead of jumping to it. */
    private float shown;
    private ValueAnimator easing;
    /** Scale of the pin while it swells on arrival. */
    private float pinScale = 1f;

    public RouteView(Context context, AttributeSet attributes) {
        this(context, attributes, android.R.attr.progressBarStyleHorizontal);
    }

    public RouteView(Context context, AttributeSet attributes, int style) {
        super(context, attributes, style);
        density = context.getResources().getDisplayMetrics().density;
        accent = context.getColor(R.color.shell_accent);
        line = context.getColor(R.color.shell_line);
        riderColour = context.getColor(R.color.shell_text);
        pin = context.getDrawable(R.drawable.ic_start_pin);

        // The courier build rides a truck that stays on the ground; otherwise a hopping bag.
        boolean courier = "courier".equals("merchant");
        rider = context.getDrawable(courier ? R.drawable.ic_start_truck : R.drawable.ic_start_bag);
        hops = !courier;
        // Read once here, so a change to the motion setting takes effect only for a newly created
        // view.
        reduced = Motion.reduced(context);

        setProgressTintList(ColorStateList.valueOf(accent));
    }

    /** Repaints the route with the given colours. */
    void paintWith(int accent, int line, int riderColour) {
        this.accent = accent;
        this.line = line;
        this.riderColour = riderColour;
        setProgressTintList(ColorStateList.valueOf(accent));
        invalidate();
    }

    /** Duration of the ease towards a newly set progress, in milliseconds. */
    private static final long EASE_MS = 350;
    /** Duration of the pin's swell on arrival, in milliseconds. */
    private static final long ARRIVE_MS = 200;
    private boolean reduced;

    @Override
    public synchronized void setProgress(int progress) {
        // Progress is read as a percentage clamped to 0..100, whatever the bar's maximum; 40 draws
        // 0.4 of the route.
        super.setProgress(progress);
        // The framework calls this from its own constructor, before `paint` has been assigned.
        if (paint != null) ease(Math.max(0, Math.min(100, progress)) / 100f, EASE_MS);
    }

    /** Fills the bar to its maximum, easing the drawn position over the given time. */
    void fillOver(long millis) {
        // Calling super skips the override above, so the ease uses the caller's duration rather
        // than EASE_MS.
        super.setProgress(getMax());
        ease(1f, millis);
    }

    private void ease(float target, long millis) {
        // The new ease starts from the current drawn position, so an interrupted ease continues
        // from where it was.
        if (easing != null) easing.cancel();
        if (reduced || millis <= 0) {
            // With reduced motion, or no time to ease over, the bar snaps.
            shown = target;
            invalidate();
            return;
        }
        easing = ValueAnimator.ofFloat(shown, target);
        easing.setDuration(millis);
        easing.setInterpolator(new DecelerateInterpolator());
        easing.addUpdateListener(a -> {
            shown = (float) a.getAnimatedValue();
            invalidate();
        });
        easing.start();
    }

    /** Completes the route and lets the pin swell once. */
    void arrive() {
        // An ease still running would draw the route short again.
        if (easing != null) easing.cancel();
        shown = 1f;
        if (reduced) {
            // Reduced motion still shows the completed route, only without the swell.
            invalidate();
            return;
        }

        ValueAnimator swell = ValueAnimator.ofFloat(1f, 1.35f, 1f);
        swell.setDuration(ARRIVE_MS);
        swell.setInterpolator(new OvershootInterpolator());
        swell.addUpdateListener(a -> {
            pinScale = (float) a.getAnimatedValue();
            invalidate();
        });
        swell.start();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The line sits at 62% of the height to leave room above it for the pin and rider, which
        // stand on it.
        float cy = getHeight() * 0.62f;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float dotRadius = 5f * density;
        // In RTL the start and end swap and travel turns negative, so the route and the signum
        // steps run leftwards.
        float start = rtl ? getWidth() - getPaddingStart() - dotRadius : getPaddingStart() + dotRadius;
        // The end is the pin's base.
        float end = rtl ? getPaddingEnd() + 9f * density : getWidth() - getPaddingEnd() - 9f * density;
        float travel = end - start;

        // The dotted road along the whole length from start to end.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(line);
        float gap = 9f * density;
        float limit = Math.abs(travel);
        // Dots fall every 9dp from the start; a 300 px run at density 1 gets dots at 0, 9, … 297,
        // 34 in all.
        for (float pos = 0; pos <= limit; pos += gap) {
            canvas.drawCircle(start + Math.signum(travel) * pos, cy, 1.5f * density, paint);
        }

        // The travelled part of the route and the start dot.
        paint.setColor(accent);
        paint.setStrokeWidth(4f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // With start 10, end 310 and shown 0.5, the travelled line ends at 160.
        float at = start + travel * shown;
        canvas.drawLine(start, cy, at, cy, paint);
        canvas.drawCircle(start, cy, dotRadius, paint);

        // The pin at the end, in the accent colour once the route is complete.
        if (pin != null) {
            pin.setTint(shown >= 1f ? accent : line);
            // The pin is 18 by 24dp times the swell; at 1.35 and density 2 that is 49 by 65 px.
            int pinWidth = Math.round(18 * density * pinScale), pinHeight = Math.round(24 * density * pinScale);
            // The pin is centred on the end with its base on the line, so the swell grows upwards
            // and sideways.
            int pinLeft = Math.round(end - pinWidth / 2f), pinBase = Math.round(cy);
            pin.setBounds(pinLeft, pinBase - pinHeight, pinLeft + pinWidth, pinBase);
            pin.draw(canvas);
        }

        // The rider at the moving end, only while the route is not complete.
        if (rider != null && shown < 1f) {
            rider.setTint(riderColour);
            // This lets an auto-mirrored rider face the direction of travel.
            rider.setLayoutDirection(getLayoutDirection());
            int riderWidth = rider.getIntrinsicWidth(), riderHeight = rider.getIntrinsicHeight();
            // A hop timed to the progress, always upwards so the rider never sinks into the line.
            float bounce = hops && !reduced ? (float) Math.abs(Math.sin(shown * Math.PI * 10)) * 4f * density : 0f;
            int riderLeft = Math.round(at - riderWidth / 2f), riderBase = Math.round(cy - 4f * density - bounce);
            rider.setBounds(riderLeft, riderBase - riderHeight, riderLeft + riderWidth, riderBase);
            rider.draw(canvas);
        }
    }
}
