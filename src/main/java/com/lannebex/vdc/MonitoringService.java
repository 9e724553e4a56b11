/*
 * A broadcast receiver that keeps itself running through a chain of one-shot alarms. Each delivery
 * schedules the next alarm from the stored heartbeat interval, then sends the heartbeat, CPU,
 * memory and network reports that the config enables. scheduleUpdate and cancelUpdates build the
 * same intent with the same request code, so a cancel matches the alarm that scheduleUpdate set.
 */
package com.lannebex.vdc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.monitor.ConfigStore;

import java.util.Calendar;

public class MonitoringService extends BroadcastReceiver {
    public static final String TAG = MonitoringService.class.getSimpleName();

    public static void cancelUpdates(Context context) {
        Intent intent = new Intent(context, MonitoringService.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 654138898, intent, 268435456);
        ((AlarmManager) context.getSystemService("alarm")).cancel(broadcast);
        context.stopService(intent);
    }

    public static void scheduleUpdate(Context context, long interval) {
        String logMessage = "scheduled (interval=" + interval + ")";
        // A zero or negative interval ends the chain: the pending alarm is cancelled instead of a
        // new one being scheduled.
        if (0 < interval) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
            Intent intent = new Intent(context, MonitoringService.class);
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 654138898, intent, 268435456);
            // From API 19 the system may delay and batch alarms set with plain set, so setExact is
            // used there to keep the interval precise.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(1, Calendar.getInstance().getTimeInMillis() + interval, broadcast);
                return;
            } else {
                alarmManager.set(1, Calendar.getInstance().getTimeInMillis() + interval, broadcast);
                return;
            }
        }
        Log.w(TAG, "Wrong update interval " + interval + ". Service will be stopped");
        cancelUpdates(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigStore config = MonitorAgent.getInstance().getConfigStore();
        // The next alarm is set before any report is sent, so it is already in place even if one
        // of the sends throws.
        scheduleUpdate(context, config.getLong("heartbeat_interval").longValue());
        if (config.getBoolean("heartbeat_active")) {
            MonitorAgent.getInstance().sendHeartbeat(context);
        }
        if (config.getBoolean("cpu_active")) {
            MonitorAgent.getInstance().sendCpuStats(context);
        }
        if (config.getBoolean("memory_active")) {
            MonitorAgent.getInstance().sendMemoryStats(context);
        }
        if (config.getBoolean("network_active")) {
            MonitorAgent.getInstance().sendNetworkStats(context);
        }
    }
}
