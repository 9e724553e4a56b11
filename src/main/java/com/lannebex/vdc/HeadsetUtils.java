/*
 * Reports wired and Bluetooth headset state, both as one-off queries and through broadcast
 * receivers held on the singleton. Each kind keeps at most one receiver: registering again
 * unregisters the previous one, and unregisterListeners removes both. The Bluetooth query answers
 * through its listener instead of returning a value.
 */
package com.lannebex.vdc;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Wired and Bluetooth headset state, and listeners for its changes.
 */
public final class HeadsetUtils {
    private static final HeadsetUtils INSTANCE = new HeadsetUtils();

    private BroadcastReceiver wiredReceiver;
    private BroadcastReceiver bluetoothReceiver;

    public interface OnChangeHeadsetStatusListener {
        void onStatusChanged(boolean hasHeadphones);
    }

    public static HeadsetUtils getInstance() {
        return INSTANCE;
    }

    public static boolean isHeadsetOn(Context context) {
        // Only wired headsets count here. Bluetooth output is checked separately.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    public static void isHeadsetBluetoothOn(Context context, OnChangeHeadsetStatusListener listener) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Either A2DP or SCO being on counts as a Bluetooth headset. The answer is delivered
        // synchronously on the caller's thread.
        listener.onStatusChanged(audio.isBluetoothA2dpOn() || audio.isBluetoothScoOn());
    }

    // With notifyCurrent the listener also hears the state the sticky broadcast already holds.
    public synchronized void getHeadsetStatusChanges(Context context, final OnChangeHeadsetStatusListener listener,
                                                     final boolean notifyCurrent) {
        // The old receiver is unregistered on the context passed now, and the platform throws if
        // that is not the context that registered it.
        if (wiredReceiver != null) {
            context.unregisterReceiver(wiredReceiver);
        }
        wiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (notifyCurrent || !isInitialStickyBroadcast()) {
                    // The plug broadcast's state extra is 1 when a headset is plugged in. A
                    // missing extra counts as unplugged.
                    listener.onStatusChanged(intent.getIntExtra("state", 0) == 1);
                }
            }
        };
        context.registerReceiver(wiredReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public synchronized void getHeadsetBluetoothStatusChanges(Context context, final OnChangeHeadsetStatusListener listener,
                                                              final boolean notifyCurrent) {
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
        }
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (notifyCurrent || !isInitialStickyBroadcast()) {
                    // Only STATE_CONNECTED counts as on. Connecting, disconnecting and a missing
                    // extra all report false.
                    listener.onStatusChanged(intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED);
                }
            }
        };
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    /**
     * Each field is cleared after unregistering, so a repeated call or a later registration does
     * not unregister the same receiver twice.
     */
    public synchronized void unregisterListeners(Context context) {
        if (wiredReceiver != null) {
            context.unregisterReceiver(wiredReceiver);
            wiredReceiver = null;
        }
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }
}
