/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig): the analytics plugin's settings.
 */
package com.adobe.primetime.va.plugins.aa;

public class AdobeAnalyticsPluginConfig {
    public String channel;
    public boolean debugLogging;
}
