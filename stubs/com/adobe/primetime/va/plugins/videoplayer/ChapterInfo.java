/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.ChapterInfo): the tracked chapter.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class ChapterInfo {
    public double length;
    public long position;
    public double startTime;
}
