/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin): keeps the settings and the video, ad and chapter metadata that go with the next tracking calls.
 */
package com.adobe.primetime.va.plugins.aa;

import java.util.Map;

public class AdobeAnalyticsPlugin {
    private final AdobeAnalyticsPluginDelegate delegate;
    private AdobeAnalyticsPluginConfig config;
    private Map videoMetadata;
    private Map adMetadata;
    private Map chapterMetadata;

    public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {
        this.delegate = delegate;
    }

    public void configure(AdobeAnalyticsPluginConfig config) {
        this.config = config;
    }

    public void setVideoMetadata(Map metadata) {
        videoMetadata = metadata;
    }

    public void setAdMetadata(Map metadata) {
        adMetadata = metadata;
    }

    public void setChapterMetadata(Map metadata) {
        chapterMetadata = metadata;
    }
}
