/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin): keeps its settings; the stand-in sends nothing to the tracking server.
 */
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPlugin {
    private final AdobeHeartbeatPluginDelegate delegate;
    private AdobeHeartbeatPluginConfig config;

    public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
        this.delegate = delegate;
    }

    public void configure(AdobeHeartbeatPluginConfig config) {
        this.config = config;
    }
}
