/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo): the tracked ad break.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class AdBreakInfo {
    public String name;
    public String playerName;
    public long position;
}
