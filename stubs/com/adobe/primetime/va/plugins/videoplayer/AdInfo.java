/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.AdInfo): the tracked ad.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class AdInfo {
    public String id;
    public String name;
    public double length;
    public long position;
}
