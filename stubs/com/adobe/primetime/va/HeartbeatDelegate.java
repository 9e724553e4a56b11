/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.HeartbeatDelegate): the app's side of the heartbeat; the stand-in reports nothing to it.
 */
package com.adobe.primetime.va;

public abstract class HeartbeatDelegate {
}
