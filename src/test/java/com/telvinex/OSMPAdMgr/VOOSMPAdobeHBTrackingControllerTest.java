/*
 * Drives VOOSMPAdobeHBTrackingController with a configuration and a timeline of four periods: an
 * ad, content, an ad and content. It then sets playing times and checks the ad, ad-break, chapter
 * and video info that each track call leaves behind. It also checks how two SDK actions are
 * answered.
 */
package com.telvinex.OSMPAdMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The ad-tracking controller over the ad manager's base and the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VOOSMPAdobeHBTrackingControllerTest {

    @Test
    public void tracksAdsAndContentWithTheConfiguredVideo() {
        VOOSMPAdobeHBTrackingController controller = new VOOSMPAdobeHBTrackingController();
        HashMap<String, Object> configuration = new HashMap<>();
        configuration.put("videoID", "movie-7");
        configuration.put("playerName", "HBX");
        configuration.put("channel", "Movies");
        HashMap<String, Object> params = new HashMap<>();
        params.put("configuration", configuration);
        params.put("videoMetaData", new HashMap<>());
        // setParams takes the configuration map and the video metadata map under those keys.
        controller.setParams(params);
        // The ads last 15000 and 10000 ms and sit around content of 60000 and 30000 ms.
        controller.addPeriod(true, "ad-1", "Promo", 15000);
        controller.addPeriod(false, null, "Part 1", 60000);
        controller.addPeriod(true, "ad-2", "", 10000);
        controller.addPeriod(false, null, "Part 2", 30000);

        // The parcel carries a stream URL followed by a null string, read by the
        // setAdobeHBTrackingData call.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("http://localhost:8080/stream/s1/index.m3u8");
        parcel.writeString(null);
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, controller.track("setAdobeHBTrackingData", parcel));
        assertEquals("Movies", controller._channel);

        controller.setPlayingTime(5000);
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, controller.track("trackAdStart"));
        assertEquals("ad-1", controller._adInfo.id);
        // The ad length is the period's 15000 ms in seconds. At 5000 ms play is inside the first
        // ad, so there is no chapter info.
        assertEquals(15.0, controller._adInfo.length, 0);
        assertEquals(1, controller._adBreakInfo.position);
        assertNull(controller.getChapterInfo());

        controller.setPlayingTime(80000);
        controller.track("trackPlay");
        // At 80000 ms play is in the second ad, which runs from 75000 to 85000 ms, and its empty
        // name reads back as "N/A".
        assertEquals("N/A", controller.getAdInfo().name);
        assertEquals(2, controller.getAdBreakInfo().position);

        controller.setPlayingTime(100000);
        controller.track("trackChapterStart");
        assertEquals(2, controller._chapterInfo.position);
        // Chapter times leave the ads out. Part 2 starts at 60.0, the length of Part 1. The
        // playhead at 100000 ms is 100000 - 15000 - 10000 = 75000 ms, or 75.0 s, and the length is
        // 60 + 30 = 90.0 s.
        assertEquals(60.0, controller._chapterInfo.startTime, 0);
        assertEquals(3, controller.getAdBreakInfo().position);
        assertEquals("movie-7", controller._videoInfo.id);
        assertEquals("vod", controller._videoInfo.streamType);
        assertEquals(75.0, controller._videoInfo.playhead, 0);
        assertEquals(90.0, controller._videoInfo.length, 0);

        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, controller.execSDKAction("onPause"));
        // onPause is accepted while onStop gets VO_OSMP_AD_ERR_UNKNOWN.
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN, controller.execSDKAction("onStop"));
    }
}
