/*
 * Stand-in for the TelviNex SDK's ad manager (com.telvinex.OSMPAdMgr.VOOSMPVideoPlayerPluginDelegate):
 * answers the video player plugin with the tracking controller's video, ad break, ad, chapter and
 * QoS info.
 */
package com.telvinex.OSMPAdMgr;

import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;

public class VOOSMPVideoPlayerPluginDelegate extends VideoPlayerPluginDelegate {
    private final VOOSMPAdobeHBTrackingController controller;

    public VOOSMPVideoPlayerPluginDelegate(VOOSMPAdobeHBTrackingController controller) {
        this.controller = controller;
    }

    @Override
    public VideoInfo getVideoInfo() {
        return controller.getVideoInfo();
    }

    @Override
    public AdBreakInfo getAdBreakInfo() {
        return controller.getAdBreakInfo();
    }

    @Override
    public AdInfo getAdInfo() {
        return controller.getAdInfo();
    }

    @Override
    public ChapterInfo getChapterInfo() {
        return controller.getChapterInfo();
    }

    @Override
    public QoSInfo getQoSInfo() {
        return controller.getQosInfo();
    }
}
