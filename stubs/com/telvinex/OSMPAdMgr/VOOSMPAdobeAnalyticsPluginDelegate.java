/*
 * Stand-in for the TelviNex SDK's ad manager (com.telvinex.OSMPAdMgr.VOOSMPAdobeAnalyticsPluginDelegate): the tracking
 * controller's side of AdobeAnalyticsPluginDelegate, which asks nothing of it.
 */
package com.telvinex.OSMPAdMgr;

import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate;

public class VOOSMPAdobeAnalyticsPluginDelegate extends AdobeAnalyticsPluginDelegate {
}
