/*
 * Stand-in for the TelviNex SDK's ad manager (com.telvinex.OSMPAdMgr.VOOSMPAdobeHeartbeatPluginDelegate): the tracking
 * controller's side of AdobeHeartbeatPluginDelegate, which asks nothing of it.
 */
package com.telvinex.OSMPAdMgr;

import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate;

public class VOOSMPAdobeHeartbeatPluginDelegate extends AdobeHeartbeatPluginDelegate {
}
