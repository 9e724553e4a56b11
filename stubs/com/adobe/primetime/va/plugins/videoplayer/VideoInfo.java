/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.VideoInfo): the tracked video.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class VideoInfo {
    public String id;
    public String name;
    public String playerName;
    public double length;
    public String streamType;
    public double playhead;
}
