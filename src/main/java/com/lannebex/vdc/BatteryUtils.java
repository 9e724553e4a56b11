/*
 * Reads the battery percentage from the sticky battery broadcast and keeps at most one registered
 * receiver for later changes. The singleton's synchronized methods replace or remove that single
 * receiver.
 */
package com.lannebex.vdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery level in percent, and a listener for its changes.
 */
public final class BatteryUtils {
    private static final BatteryUtils INSTANCE = new BatteryUtils();

    private BroadcastReceiver receiver;

    public interface OnChangeBatteryLevelListener {
        void onLevelChanged(int batteryLevel);
    }

    public static BatteryUtils getInstance() {
        return INSTANCE;
    }

    public static int getCurrentBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Registering a null receiver only returns the sticky intent. -1 means no battery
        // broadcast was available.
        return battery == null ? -1 : levelOf(battery);
    }

    private static int levelOf(Intent battery) {
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percent is level times 100 divided by scale, rounded down: level 45 of scale 50
        // gives 90. A missing extra or a non-positive scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    // With notifyCurrent the listener also hears the level the sticky broadcast already holds.
    public synchronized void getBatteryLevelChanges(Context context, final OnChangeBatteryLevelListener listener,
                                                    final boolean notifyCurrent) {
        // Removing the old receiver first means each call replaces the listener. The platform
        // throws if this context is not the one that registered the old receiver.
        unregisterListener(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (notifyCurrent || !isInitialStickyBroadcast()) {
                    listener.onLevelChanged(levelOf(intent));
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public synchronized void unregisterListener(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
