/*
 * Drives the app's MediaPlayer-based players under Robolectric. Media info registered for one
 * stream URI lets a real MediaPlayer prepare, and the tests fire the shadow view's prepared,
 * completion and error listeners to check that the app's listener adapters pass each one on. The
 * audio player and the radio service are run by advancing the main looper. The radio service's
 * play state, Wi-Fi lock and notification are checked before and after its delete broadcast.
 */
package fi.lanrovia.hbx.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The players over Android's MediaPlayer, which need no licence, under Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class InternalPlayersTest {
    private static final Uri STREAM = Uri.parse("http://localhost:8080/stream/live/radio-1/index.m3u8");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Registers a 60,000 ms duration and a 10 ms preparation delay for exactly this data
        // source; the shadow MediaPlayer needs media info for a source before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, STREAM, null), new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A separately created player, prepared synchronously, then handed to the view's listeners as
     * if the view had prepared it.
     */
    private MediaPlayer prepared() throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(app, STREAM);
        mp.prepare();
        return mp;
    }

    @Test
    public void videoPlayerStartsWhenPreparedAndReportsItsEvents() throws Exception {
        InternalMediaPlayer player = new InternalMediaPlayer(app);
        // laid out before the video's size is known, it takes the size it is offered
        player.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        assertEquals(800, player.getMeasuredWidthAndState());
        ShadowVideoView video = shadowOf(player);
        player.setVideoURI(STREAM);
        assertEquals(STREAM.toString(), video.getVideoURIString());

        MediaPlayer mp = prepared();
        // Firing the view's prepared listener is enough to start playback, as isPlaying shows
        // right after.
        video.getOnPreparedListener().onPrepared(mp);
        assertTrue(player.isPlaying());

        player.setOnHBSeekCompleteListener(() -> events.add("seekComplete"));
        player.setOnBHCompletionListener(() -> events.add("completion"));
        player.setOnHBErrorListener(new LanroviaMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(int what, int extra) {
                return events.add("error " + what);
            }

            @Override
            public void setErrorMessage(String message) {
            }
        });
        // The seek completes once the looper drains, so seekComplete is the first event, ahead of
        // the completion and error fired by hand below.
        mp.seekTo(20000);
        idle();
        shadowOf(player).getOnCompletionListener().onCompletion(mp);
        // MEDIA_ERROR_SERVER_DIED is 100, hence "error 100" in the expected events.
        video.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(List.of("seekComplete", "completion", "error 100"), events);
        // The MediaPlayer-based video player offers no subtitle tracks.
        assertTrue(player.getSubtitleCapability().getAvailableSubtitleTracks().isEmpty());
    }

    @Test
    public void audioPlayerPlaysWhenItsListenerStartsIt() {
        InternalAudioPlayer player = new InternalAudioPlayer();
        player.initMediaPlayer(app);
        player.setOnHBPreparedListener(player::start);
        player.setOnBHCompletionListener(() -> events.add("completion"));
        player.setVideoURI(STREAM);
        // Preparation is asynchronous, so the player is not playing yet; 20 ms of looper time
        // passes the 10 ms preparation delay, the prepared listener calls start, and playback
        // begins.
        player.openVideo();
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(player.isPlaying());

        // Playback stops on suspend and starts again on resume, with no new preparation step in
        // between.
        player.suspend();
        assertFalse(player.isPlaying());
        player.resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void radioServicePlaysUntilItsNotificationIsDismissed() {
        LanroviaMediaPlayerService service = Robolectric.buildService(LanroviaMediaPlayerService.class,
                new Intent(LanroviaMediaPlayerService.ACTION_PLAY_RADIO, STREAM)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(service.isPlaying());
        assertTrue(service.wifiLock.isHeld());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The delete action is broadcast with no component, reaches the service's receiver, and
        // stops playback, releases the Wi-Fi lock and clears the notification.
        app.sendBroadcast(new Intent(LanroviaMediaPlayerService.ACTION_DELETE));
        idle();
        assertFalse(service.isPlaying());
        assertFalse(service.wifiLock.isHeld());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
