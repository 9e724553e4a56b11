/*
 * Stand-in for the TelviNex SDK (com.telvinex.AppBehavior.AppBehaviorManagerDelegate): the player's
 * handler of behaviour events.
 */
package com.telvinex.AppBehavior;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public interface AppBehaviorManagerDelegate {
    VO_OSMP_RETURN_CODE handleBehaviorEvent(AppBehaviorManager.APP_BEHAVIOR_EVENT_ID id, String message);
}
