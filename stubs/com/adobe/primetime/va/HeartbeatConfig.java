/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.HeartbeatConfig): the heartbeat's settings.
 */
package com.adobe.primetime.va;

public class HeartbeatConfig {
    public boolean debugLogging;
}
