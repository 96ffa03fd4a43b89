/*
 * Watches battery broadcasts and runs a JavaScript hook in the main web view only when the
 * charging state or the whole-number percentage differs from the last broadcast this receiver
 * instance saw.
 */
package com.ak.meinTRAINMain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class PowerConnectionReceiver extends BroadcastReceiver {
    /**
     * With these start values, the first broadcast counts as a change unless the device is
     * discharging at 0%.
     */
    boolean lastCharging = false;
    int lastPct = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level 45 and scale 50 give 0.9 * 100 = 90, and the cast truncates any fraction. Missing
        // extras (-1 and -1) give 100.
        int pct = (int)(((float)level / scale) * 100);
        boolean valueChanged = false;
        if(isCharging != lastCharging || pct != lastPct) {
            valueChanged = true;
        }
        lastCharging = isCharging;
        lastPct = pct;
        // The script calls window.batteryStateChanged only if the page defines it, so a page
        // without the hook is left alone.
        if(valueChanged)
            MeinMainView.Main.loadUrl("javascript:(function() { if (typeof window.batteryStateChanged === 'function') window.batteryStateChanged(); })()");
    }


}
