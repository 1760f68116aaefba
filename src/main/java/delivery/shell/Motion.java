package delivery.shell;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether the phone asks for reduced motion: the screens then show their end state instead of moving.
 */
final class Motion {

    private Motion() {
    }

    /** True when the person has turned animations off (animator duration scale 0). */
    static boolean reduced(Context context) {
        // A phone that never set the scale animates at its default of 1.
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }
}
