/*
 * Delays sending cached events until the network has been connected for a set time. The receiver
 * handles system connectivity broadcasts and also its own alarm, since the alarm's PendingIntent
 * targets this same class and onReceive does not check the action. Two static flags hold the
 * state. A disconnect arms the receiver and cancels any pending alarm. The first connected
 * broadcast while armed schedules an alarm after delay_playback_settle. The next connected
 * broadcast, normally that alarm, sends cached events if the user is logged in, then cancels the
 * alarm and disarms.
 */
package com.lannebex.vdc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import app.debug.DebugSender;
import app.monitor.ConfigStore;

import java.util.Calendar;

/**
 * Listener for network connectivity changes.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    public static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

    /**
     * Starts armed so the first connected broadcast schedules an alarm. The flags are static, so
     * they reset to these values whenever the process restarts.
     */
    public static boolean armed = true;
    public static boolean alarmScheduled = false;

    @Override
    public void onReceive(Context context, Intent en)
    {
        Log.i(TAG, "CONNECTIVITY_CHANGE");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network counts as connected here.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

        if (isConnected)
        {
            if (armed)
            {
                // Any connected broadcast that arrives while an alarm is pending takes this
                // branch, so a second connectivity change sends at once rather than waiting for
                // the alarm.
                if (alarmScheduled)
                {
                    Log.i(TAG, "CONNECTIVITY_CHANGE start send cached events");
                    if (MonitorAgent.getInstance().getLoginManager().isLoggedIn())
                    {
                        DebugSender.sendCachedEvents(context);
                    }
                    cancelPendingSend(context);

                    // De-arm and drop scheduled alarm time.
                    // Next connectivity change will re-arm receiver.
                    armed = false;
                    alarmScheduled = false;
                }
                else
                {
                    // Schedule alarm to fire after a time to allow the
                    // network to settle after reconnect.
                    ConfigStore configStore = MonitorAgent.getInstance().getConfigStore();
                    // The delay is added to the wall clock below, so a value of 5000 fires the
                    // alarm five seconds from now.
                    long delayPlaybackSettle = configStore.getLong("delay_playback_settle");

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent sendIntent = new Intent(context, ConnectivityChangeReceiver.class);
                    // The request code must match the one in cancelPendingSend so both refer to
                    // the same PendingIntent. FLAG_CANCEL_CURRENT replaces any existing one.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 941012596, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    // From API 19, set() may be batched and delivered late, so setExact keeps the
                    // settle delay. RTC alarms do not wake a sleeping device.
                    if (Build.VERSION.SDK_INT >= 19)
                    {
                        am.setExact(AlarmManager.RTC, (Calendar.getInstance().getTimeInMillis() + delayPlaybackSettle), pi);
                    }
                    else
                    {
                        am.set(AlarmManager.RTC, (Calendar.getInstance().getTimeInMillis() + delayPlaybackSettle), pi);
                    }

                    alarmScheduled = true;
                }
            }
        }
        else
        {
            // Arm receiver
            armed = true;
            // alarmScheduled is not cleared here. After a disconnect during the settle delay, the
            // next connected broadcast therefore sends immediately instead of scheduling a new
            // delay.
            cancelPendingSend(context);
        }
    }

    /**
     * Cancel any pending send event scheduled. Scheduled sends will
     * be rescheduled when communications returns.
     * @param context the application context
     */
    public static void cancelPendingSend(Context context)
    {
        // Cancel scheduled alarms
        Intent sendIntent = new Intent(context, ConnectivityChangeReceiver.class);
        // AlarmManager.cancel matches alarms by intent equality, so this new PendingIntent with
        // the same intent and request code removes the alarm scheduled in onReceive.
        PendingIntent pi = PendingIntent.getBroadcast(context, 941012596, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        context.stopService(sendIntent);
    }
}
