/*
 * Reads the music stream's volume and mute state once, or keeps a single broadcast receiver that
 * reports the music volume on each system volume-change broadcast. The singleton owns that
 * receiver. Registering a new listener replaces the old one, and unregisterListener must get a
 * context that can unregister the receiver.
 */
package com.lannebex.vdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * The media stream's volume, and a listener for its changes.
 */
public final class VolumeUtils {
    private static final VolumeUtils INSTANCE = new VolumeUtils();
    /**
     * The volume-change action is matched by its literal string.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private BroadcastReceiver receiver;

    public interface OnChangeVolumeLevelListener {
        void onLevelChanged(int level);
    }

    public interface OnChangeVolumeLevelListener2 {
        void onLevelChanged(int level, boolean mute);
    }

    public static VolumeUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The call is synchronous: the listener runs once, on the calling thread, before this method
     * returns.
     */
    public static void getCurrentVolumeLevel(Context context, OnChangeVolumeLevelListener2 listener) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener.onLevelChanged(audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    public synchronized void getVolumeLevelChanges(Context context, final OnChangeVolumeLevelListener listener) {
        // Any earlier receiver is dropped first, so at most one listener is live and a repeat call
        // does not leave the previous receiver registered.
        unregisterListener(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The broadcast arrives for changes to any stream, but only the music level is
                // read, so a listener can receive the same level several times in a row.
                listener.onLevelChanged(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public synchronized void unregisterListener(Context context) {
        // Nothing happens when no receiver is held, so calling this twice is harmless.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
