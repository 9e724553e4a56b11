/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.Heartbeat): the heartbeat over its plugins. The stand-in sends no beats; it only holds the plugins and the settings.
 */
package com.adobe.primetime.va;

import java.util.ArrayList;
import java.util.List;

public class Heartbeat {
    private final HeartbeatDelegate delegate;
    private final List<Object> plugins;
    private HeartbeatConfig config = new HeartbeatConfig();

    public Heartbeat(HeartbeatDelegate delegate, List<?> plugins) {
        this.delegate = delegate;
        this.plugins = new ArrayList<Object>(plugins);
    }

    public void configure(HeartbeatConfig config) {
        this.config = config;
    }
}
