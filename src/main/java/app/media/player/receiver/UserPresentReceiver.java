/*
 * Forwards screen-unlock broadcasts to the player service it was built with, which treats each one
 * as a resume-device behaviour event that carries the broadcast's action.
 */
package app.media.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvinex.AppBehavior.AppBehaviorManager.APP_BEHAVIOR_EVENT_ID;

import fi.lanrovia.hbx.mediaplayer.TelviNexMediaPlayerService;

/**
 * On screen unlock, the player service resumes the device: its player restarts on the surface.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    private final TelviNexMediaPlayerService service;

    public UserPresentReceiver(TelviNexMediaPlayerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a UI player on the service the broadcast is dropped, and the behaviour delegate
        // is not consulted.
        if (service.uiPlayer != null) {
            service.behaviorDelegate.handleBehaviorEvent(APP_BEHAVIOR_EVENT_ID.BEHAVIOR_EVENT_RESUMEDEVICE, intent.getAction());
        }
    }
}
