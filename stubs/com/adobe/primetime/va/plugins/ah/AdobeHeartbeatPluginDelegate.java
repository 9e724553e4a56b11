/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate): the app's side of the plugin.
 */
package com.adobe.primetime.va.plugins.ah;

public abstract class AdobeHeartbeatPluginDelegate {
}
