/*
 * Stand-in for the TelviNex SDK's app behaviour manager (com.telvinex.AppBehavior.AppBehaviorManager):
 * it loads the SDK's option items and holds the player's delegate for behaviour events (device
 * resume, play, pause and stop requests).
 */
package com.telvinex.AppBehavior;

public interface AppBehaviorManager {

    enum APP_BEHAVIOR_EVENT_ID {
        BEHAVIOR_EVENT_RESUMEDEVICE, BEHAVIOR_EVENT_REQUEST_PLAY, BEHAVIOR_EVENT_REQUEST_PAUSE, BEHAVIOR_EVENT_REQUEST_STOP
    }

    void setPlayerDelegate(AppBehaviorManagerDelegate delegate);

    void loadCfgFile();

    BaseItemImpl getOptionItemByID(int id);
}
