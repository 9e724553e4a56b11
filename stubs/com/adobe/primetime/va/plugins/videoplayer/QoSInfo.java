/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.QoSInfo): quality-of-service data.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class QoSInfo {
}
