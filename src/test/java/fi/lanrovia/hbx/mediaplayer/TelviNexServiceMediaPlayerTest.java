/*
 * Tests the player that plays through the SDK inside MediaPlayerService. setUp creates the service
 * and makes any bind to it return its binder; bound() wires every listener into one shared event
 * log, passes the player's start intent on to the service and checks that the player is bound.
 * Playback ends in the licence error, so later states are reached by calling the service's
 * initPlayer, onEvent and onError directly. Each test then checks the logged events and player
 * state, the foreground notification and Wi-Fi lock, or the stored device identity.
 */
package fi.lanrovia.hbx.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telvinex.AppBehavior.AppBehaviorManagerImpl.OPTION_ID;
import com.telvinex.AppPlayerCommonFeatures.UIPlayer.APP_UI_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT;

import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper;
import fi.lanrovia.hbx.mediaplayer.util.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK path: TelviNexServiceMediaPlayer over MediaPlayerService and the SDK stand-in, which
 * accepts no licence. What follows the licence is driven by delivering the SDK's events.
 */
@RunWith(RobolectricTestRunner.class)
public class TelviNexServiceMediaPlayerTest {
    private static final Uri STREAM = Uri.parse("http://localhost:8080/stream/s1/index.m3u8");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<MediaPlayerService> serviceController;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        // The controller is kept so each test can deliver the player's start intent through
        // startCommand.
        serviceController = Robolectric.buildService(MediaPlayerService.class).create();
        service = serviceController.get();
        // Binding to MediaPlayerService now returns this one service's binder, so the player and
        // the test act on the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        // As sign-in does: the serial is the player's DRM id, saved as the device's VCAS UUID.
        Security.getSerial(app);
    }

    /**
     * Expects setVideoURI to start the service with ACTION_PLAY. The test passes that intent to
     * the service and drains the looper, after which the player must be bound. Because every
     * listener appends to events, tests can assert on the order of callbacks.
     */
    private TelviNexServiceMediaPlayer bound(TelviNexServiceMediaPlayer player) {
        player.setOnHBPreparedListener(() -> events.add("prepared"));
        player.setOnHBSeekCompleteListener(() -> events.add("seekComplete"));
        player.setOnBufferingUpdateListener(percent -> events.add("buffering " + percent));
        player.setOnHBInfoListener((what, extra) -> events.add("info " + what));
        player.setOnHBErrorListener(new LanroviaMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(int what, int extra) {
                return events.add("error " + what);
            }

            @Override
            public void setErrorMessage(String message) {
                events.add(message);
            }
        });
        player.setVideoURI(STREAM);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TelviNexMediaPlayerService.ACTION_PLAY, started.getAction());
        serviceController.withIntent(started).startCommand(0, 1);
        idle();
        assertTrue(player.bound);
        return player;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingThroughTheSdkEndsInTheLicenceError() {
        SurfaceView surface = new SurfaceView(app);
        TelviNexServiceMediaPlayer player = bound(new TelviNexServiceMediaPlayer(app, surface));
        // The view is visible before its surface exists; the licence failure later hides it.
        assertEquals(View.VISIBLE, surface.getVisibility());

        // Calling surfaceCreated on each holder callback hands the surface over, and the service
        // then opens the stream URL.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(STREAM.toString(), service.sourceUrl);
        idle();

        // The licence failure produces exactly two events, its message and then error code 1. The
        // player then unbinds, hides the surface and stops the service.
        String licenceFail = app.getString(R.string.VO_OSMP_CB_LICENSE_FAIL);
        assertTrue(events.toString(), events.get(0).startsWith(licenceFail));
        assertEquals("error 1", events.get(1));
        assertEquals(2, events.size());
        assertFalse(player.bound);
        assertEquals(View.GONE, surface.getVisibility());
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void radioThroughTheSdkEndsInTheLicenceErrorToo() {
        // The radio player from PlayerHelper is this SDK player; its start intent is passed on the
        // same way, and the licence failure leaves it unbound, not playing and stopped.
        TelviNexServiceMediaPlayer radio = (TelviNexServiceMediaPlayer) PlayerHelper.createRadioPlayer(app);
        radio.setVideoURI(STREAM);
        serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();

        assertFalse(radio.bound);
        assertFalse(radio.isPlaying());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void behindTheLicenceTheSdkEventsReachTheListeners() {
        TelviNexServiceMediaPlayer player = bound(new TelviNexServiceMediaPlayer(app, new SurfaceView(app)));
        // Where a licensed start would be: the player created and the source opened.
        service.initPlayer(STREAM.toString());
        service.uiPlayer.setPlayerURL(STREAM.toString());

        // The prepared event reaches the prepared listener. The video-available event is reported
        // as buffering at 100 percent and starts playback.
        service.onEvent(APP_UI_EVENT_ID.EVENT_PLAYER_PREPARED, 0, 0, null);
        service.onEvent(APP_UI_EVENT_ID.EVENT_VIDEO_AVAILABLE, 0, 0, null);
        idle();
        assertEquals(List.of("prepared", "buffering 100"), events);
        assertTrue(player.isPlaying());

        // The seek completes after the looper drains, and the position reads back as 30,000 ms.
        player.seekTo(30000);
        idle();
        assertEquals("seekComplete", events.get(2));
        assertEquals(30000, player.getCurrentPosition());

        // Two audio tracks are offered, with Finnish current; choosing the second posts an info
        // event with code 802 and makes the English track current.
        AudioTrackCapability audio = player.getAudioTrackCapability();
        List<LocalizedAsset> tracks = audio.getAvailableAudioTracks();
        assertEquals(2, tracks.size());
        assertEquals("fi", audio.getCurrentAudioTrack().getLanguageCode());
        audio.setCurrentAudioTrack(tracks.get(1));
        idle();
        assertEquals("info 802", events.get(3));
        assertEquals("English", player.getAudioTrackCapability().getCurrentAudioTrack().getTitle());

        SubtitleCapability subtitles = player.getSubtitleCapability();
        List<LocalizedAsset> subtitleTracks = subtitles.getAvailableSubtitleTracks();
        // Entry 0 carries id -1, which is the current track at first; choosing entry 2 makes
        // Swedish current, and choosing entry 0 again returns to id -1.
        assertEquals(3, subtitleTracks.size());
        assertEquals(-1, subtitles.getCurrentSubtitleTrack().getId());
        subtitles.setCurrentSubtitleTrack(subtitleTracks.get(2));
        assertEquals("sv", player.getSubtitleCapability().getCurrentSubtitleTrack().getLanguageCode());
        player.getSubtitleCapability().setCurrentSubtitleTrack(subtitleTracks.get(0));
        assertEquals(-1, player.getSubtitleCapability().getCurrentSubtitleTrack().getId());
    }

    @Test
    public void playingKeepsTheServiceInFrontUntilItsNotificationIsDismissed() throws Exception {
        bound(new TelviNexServiceMediaPlayer(app, new SurfaceView(app)));
        // Binding and starting put the service in the foreground with a notification and take the
        // Wi-Fi lock.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertTrue(service.wifiLock.isHeld());

        // a broadcast naming a class would reach that class alone, not the service's receiver
        assertNull(shadowOf(shown.deleteIntent).getSavedIntent().getComponent());
        // Sending the delete intent takes the service out of the foreground and releases the lock.
        shown.deleteIntent.send();
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.wifiLock.isHeld());
    }

    @Test
    public void serviceErrorsReachTheListenerByTheirCodes() {
        bound(new TelviNexServiceMediaPlayer(app, new SurfaceView(app)));
        // An adaptive-streaming download failure reaches the listener as its message followed by
        // error -1004.
        service.onError(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR.getValue(),
                VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue());
        idle();
        assertTrue(events.get(0).startsWith(app.getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL)));
        assertEquals("error -1004", events.get(1));
    }

    @Test
    public void aChangedDeviceIdAsksForANewSignIn() {
        bound(new TelviNexServiceMediaPlayer(app, new SurfaceView(app)));
        // A new surface and initPlayer set up the state resumePlayback checks; the stored
        // VCAS_UUID is then changed so it no longer matches the player's id.
        service.setSurfaceView(new SurfaceView(app));
        service.initPlayer(STREAM.toString());
        assertFalse(service.isPlayerUUIDChanged());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("VCAS_UUID", "other").commit();

        // Resuming with the changed id produces only the sign-in message and error 501.
        service.resumePlayback();
        idle();
        assertEquals(List.of(app.getString(R.string.error_drm_uuid_changed), "error 501"), events);
    }

    @Test
    public void deviceIdentityGoesThroughThePlayerService() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // getSerial saves the serial as VCAS_UUID and returns the same value on a second call.
        String serial = Security.getSerial(app);
        assertEquals(serial, prefs.getString("VCAS_UUID", null));
        assertEquals(serial, Security.getSerial(app));

        // setCUID stores the id in preferences under the SDK's analytics-agent CUID option id,
        // turned into a string key.
        Security.setCUID(app, "hbx_demo");
        String option = String.valueOf(OPTION_ID.OPTION_SETANALYTICSAGENTCUID_ID.getValue());
        assertEquals("hbx_demo", prefs.getString(option, null));
    }
}
