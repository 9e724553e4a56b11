/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin):
 * each tracking call reads what it reports from the delegate, as the heartbeat would at that
 * moment: the video info always, the ad break and ad on ad start, the chapter on chapter start.
 * The stand-in only logs the event when debug logging is on.
 */
package com.adobe.primetime.va.plugins.videoplayer;

import android.util.Log;

import com.adobe.primetime.core.ICallback;

public class VideoPlayerPlugin {
    private final VideoPlayerPluginDelegate delegate;
    private VideoPlayerPluginConfig config = new VideoPlayerPluginConfig();

    public VideoPlayerPlugin(VideoPlayerPluginDelegate delegate) {
        this.delegate = delegate;
    }

    public void configure(VideoPlayerPluginConfig config) {
        this.config = config;
    }

    private void track(String event) {
        VideoInfo video = delegate.getVideoInfo();
        if (config.debugLogging) {
            Log.d("VideoPlayerPlugin", event + " " + video.id + " " + video.streamType + " @" + video.playhead);
        }
    }

    public void trackVideoLoad() {
        track("videoLoad");
    }

    public void trackVideoUnload() {
        track("videoUnload");
    }

    public void trackAdStart() {
        delegate.getAdBreakInfo();
        delegate.getAdInfo();
        track("adStart");
    }

    public void trackAdComplete() {
        track("adComplete");
    }

    public void trackChapterStart() {
        delegate.getChapterInfo();
        track("chapterStart");
    }

    public void trackChapterComplete() {
        track("chapterComplete");
    }

    public void trackBufferStart() {
        track("bufferStart");
    }

    public void trackBufferComplete() {
        track("bufferComplete");
    }

    public void trackPlay() {
        track("play");
    }

    public void trackPause() {
        track("pause");
    }

    public void trackSeekStart() {
        track("seekStart");
    }

    public void trackSeekComplete() {
        track("seekComplete");
    }

    public void trackComplete(ICallback callback) {
        track("complete");
        callback.call(null);
    }
}
