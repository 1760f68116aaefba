package delivery.shell;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The phone's battery level and charging state, read together from one
 * {@link Intent#ACTION_BATTERY_CHANGED} broadcast.
 */
final class BatteryNow {

    /** 0..100, or -1 when the broadcast carried no usable level. */
    final int pct;
    /** null = the broadcast carried no status. */
    final Boolean charging;

    private BatteryNow(int pct, Boolean charging) {
        this.pct = pct;
        this.charging = charging;
    }

    /** When the broadcast can't be read, both facts are unknown (-1, null). */
    static BatteryNow read(Context context) {
        Intent battery;
        try {
            /* A sticky-intent read: a null receiver registers nothing and returns the last broadcast. */
            battery = context.getApplicationContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (RuntimeException e) {
            // A failed read leaves both facts unknown, like a missing broadcast.
            battery = null;
        }
        if (battery == null) {
            return new BatteryNow(-1, null);
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A scale of 0 or a missing level gives -1. Example: level 37, scale 50 gives 74.
        int pct = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;

        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; any other known status counts as not charging.
        Boolean charging = status == -1 ? null
                : status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
        return new BatteryNow(pct, charging);
    }
}
