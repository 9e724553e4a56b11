/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig): the player plugin's settings.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class VideoPlayerPluginConfig {
    public boolean debugLogging;
}
