/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate): the app's side of the plugin.
 */
package com.adobe.primetime.va.plugins.aa;

public abstract class AdobeAnalyticsPluginDelegate {
}
