/*
 * Stand-in for the TelviNex SDK's ad manager (com.telvinex.OSMPAdMgr.VOOSMPHeartbeatDelegate): the tracking
 * controller's side of HeartbeatDelegate, which asks nothing of it.
 */
package com.telvinex.OSMPAdMgr;

import com.adobe.primetime.va.HeartbeatDelegate;

public class VOOSMPHeartbeatDelegate extends HeartbeatDelegate {
}
