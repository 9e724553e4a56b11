/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig): the tracking server and publisher, and the player's names.
 */
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPluginConfig {
    public final String trackingServer;
    public final String publisher;
    public String ovp;
    public String sdk;
    public boolean debugLogging;

    public AdobeHeartbeatPluginConfig(String trackingServer, String publisher) {
        this.trackingServer = trackingServer;
        this.publisher = publisher;
    }
}
